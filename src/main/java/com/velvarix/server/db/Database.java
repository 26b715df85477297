package com.velvarix.server.db;

import com.velvarix.VelvaRix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's database.
 *
 * 1. Nothing waits for the disk on the calling thread. {@link #write} runs the
 *    statement on a single background thread and returns a future; the game
 *    keeps ticking. {@link #read} does the same.
 *
 * 2. The queue is single-threaded, so two saves of the same player can never
 *    interleave.
 *
 * The main connection is only used from the worker thread, which is why there
 * is no pool and no locking around the statements themselves.
 */
public final class Database {
    private static Database instance;

    private final Connection connection;
    /**
     * A second connection, used only by {@link #readForLogin} when no writes are
     * queued, so a login read does not have to wait behind the worker.
     */
    private final Connection reader;
    private final Dialect dialect;
    private final ExecutorService worker;

    /** Writes accepted but not yet executed. The login path asks this before it reads. */
    private final AtomicLong pendingWrites = new AtomicLong();

    private Database(Connection connection, Connection reader, Dialect dialect) {
        this.connection = connection;
        this.reader = reader;
        this.dialect = dialect;
        this.worker = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "VelvaRix-DB");
            thread.setDaemon(true);
            // Just below normal priority.
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
    }

    /**
     * Open the database and bring its schema up to date.
     *
     * With a JDBC URL configured, MySQL or MariaDB is used; otherwise SQLite,
     * in a file inside the world folder.
     */
    public static synchronized void open(Path worldDir, String url, String user, String password)
            throws SQLException {
        // Opening again shuts down the previous instance first, which waits for its queued writes.
        if (instance != null) close();

        Connection connection;
        Connection reader;
        Dialect dialect;
        if (url == null || url.isBlank()) {
            Path file = worldDir.resolve("velvarix.db");
            try {
                Files.createDirectories(worldDir);
            } catch (Exception e) {
                throw new SQLException("Cannot create the world directory for the VelvaRix database", e);
            }
            loadDriver("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
            // Both connections point at the same file; each gets its own SQLite connection.
            reader = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
            dialect = Dialect.SQLITE;
        } else {
            // MySQL Connector/J is tried first; the MariaDB driver is used only if that class is
            // missing. Either way the dialect is MYSQL.
            loadDriver("com.mysql.cj.jdbc.Driver", "org.mariadb.jdbc.Driver");
            connection = DriverManager.getConnection(url, user, password);
            reader = DriverManager.getConnection(url, user, password);
            dialect = Dialect.MYSQL;
        }
        connection.setAutoCommit(true);
        reader.setAutoCommit(true);

        if (dialect == Dialect.SQLITE) {
            try (Statement stmt = connection.createStatement()) {
                // WAL lets the reader connection read while the worker writes.
                stmt.executeUpdate("PRAGMA journal_mode=WAL");
                stmt.executeUpdate("PRAGMA synchronous=NORMAL");
                stmt.executeUpdate("PRAGMA foreign_keys=ON");
                // A writer blocked by a lock waits up to 4 seconds before failing.
                stmt.executeUpdate("PRAGMA busy_timeout=4000");
            }
            // The reader waits out a write to disk rather than failing at once.
            try (Statement stmt = reader.createStatement()) {
                stmt.executeUpdate("PRAGMA busy_timeout=4000");
            }
        }

        // The schema is applied before the instance is published, so no caller can see a
        // half-created schema.
        Schema.apply(connection, dialect);
        instance = new Database(connection, reader, dialect);
        VelvaRix.LOGGER.info("[VelvaRix] database ready ({}, schema v{})", dialect,
            4);
    }

    /**
     * Load the first of the named drivers that any available class loader can
     * find: this class's own, the thread's context loader, or the system loader.
     */
    private static void loadDriver(String... names) throws SQLException {
        List<ClassLoader> loaders = new ArrayList<>();
        loaders.add(Database.class.getClassLoader());
        loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.add(ClassLoader.getSystemClassLoader());

        for (String name : names) {
            for (ClassLoader loader : loaders) {
                if (loader == null) continue;
                try {
                    Class.forName(name, true, loader);
                    return;
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Keep looking; the next loader may have it.
                }
            }
        }

        throw new SQLException("No JDBC driver on the classpath; tried " + String.join(", ", names));
    }

    public static synchronized void close() {
        if (instance == null) return;
        Database db = instance;
        // The instance is cleared before shutdown, so isOpen turns false while the queue is still
        // draining.
        instance = null;
        db.shutdown();
    }

    private void shutdown() {
        // No new writes; let the queue finish.
        worker.shutdown();
        try {
            // Writes still queued after 20 seconds are abandoned when shutdownNow is called.
            if (!worker.awaitTermination(20, TimeUnit.SECONDS)) {
                VelvaRix.LOGGER.error("[VelvaRix] database still had {} write(s) queued at shutdown",
                    pendingWrites.get());
                worker.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            worker.shutdownNow();
        }
        try {
            connection.close();
            // The reader connection is closed even when the worker was shut down forcibly.
            if (reader != null) reader.close();
        } catch (SQLException e) {
            VelvaRix.LOGGER.error("[VelvaRix] could not close the database", e);
        }
    }

    public static boolean isOpen() {
        return instance != null;
    }

    /** Throws when the database was never opened: that is a bug, not a runtime condition. */
    public static Database get() {
        Database db = instance;
        if (db == null) throw new IllegalStateException("VelvaRix database is not open");
        return db;
    }

    public Dialect dialect() {
        return dialect;
    }

    /**
     * Queue a write. The caller gets a future it may wait on or ignore.
     */
    public CompletableFuture<Void> write(Work<Void> work) {
        // The counter goes up before the task is queued, so readForLogin never sees 0 while a
        // write is waiting.
        pendingWrites.incrementAndGet();
        return CompletableFuture.runAsync(() -> {
            try {
                work.run(connection);
            } catch (Exception e) {
                // Errors are logged and swallowed; the future completes normally even when the
                // write failed.
                VelvaRix.LOGGER.error("[VelvaRix] database write failed", e);
            } finally {
                pendingWrites.decrementAndGet();
            }
        }, worker);
    }

    /**
     * Read on the worker thread.
     *
     * Queued behind every write that preceded it; failures are logged and
     * complete the future with null.
     */
    public <T> CompletableFuture<T> read(Work<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.run(connection);
            } catch (Exception e) {
                VelvaRix.LOGGER.error("[VelvaRix] database read failed", e);
                return null;
            }
        }, worker);
    }

    /**
     * A read taken while somebody is logging in.
     *
     * With no writes pending it runs directly on the reader connection.
     * Otherwise it is queued behind the pending writes like {@link #read} and
     * waited for for up to five seconds. A failure or timeout returns null.
     */
    public <T> T readForLogin(Work<T> work) {
        // A zero count only shows that nothing was pending at this moment. Without pending writes,
        // the reader connection sees the last committed state.
        if (pendingWrites.get() == 0 && reader != null) {
            try {
                return work.run(reader);
            } catch (Exception e) {
                VelvaRix.LOGGER.error("[VelvaRix] profile read failed; falling back to save data", e);
                return null;
            }
        }

        try {
            // This blocks the calling thread for up to 5 seconds while the worker finishes the
            // writes queued ahead of it.
            return read(work).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            VelvaRix.LOGGER.error("[VelvaRix] profile read timed out; falling back to save data", e);
            return null;
        }
    }

    /**
     * Several statements that must land together, committed as one transaction
     * and rolled back on an SQL error.
     */
    public CompletableFuture<Void> transaction(Work<Void> work) {
        return write(conn -> {
            // Autocommit is restored afterwards, because the same connection serves all later
            // writes.
            boolean auto = conn.getAutoCommit();
            conn.setAutoCommit(false);
            try {
                work.run(conn);
                conn.commit();
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            } finally {
                conn.setAutoCommit(auto);
            }
            return null;
        });
    }

    @FunctionalInterface
    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }
}
