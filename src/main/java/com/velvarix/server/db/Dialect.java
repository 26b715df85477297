package com.velvarix.server.db;

/**
 * The two databases VelvaRix is prepared to live in.
 *
 * SQLite is the default and keeps the whole database in one file inside the
 * world. MySQL is used when a JDBC URL is configured.
 *
 * The SQL that differs between them is written down here once rather than at
 * every call site.
 */
public enum Dialect {
    SQLITE {
        @Override String blobType() { return "BLOB"; }

        @Override String keyType() { return "TEXT"; }

        @Override
        String autoIncrementPrimaryKey() { return "INTEGER PRIMARY KEY AUTOINCREMENT"; }

        @Override
        public String upsert(String table, String key, String cols, String vals, String set) {
            // Example: upsert("t","uuid","payload","?, ?","payload = excluded.payload") produces
            // "INSERT INTO t (uuid, payload) VALUES (?, ?) ON CONFLICT (uuid) DO UPDATE SET
            // payload = excluded.payload".
            return "INSERT INTO " + table + " (" + key + ", " + cols + ") VALUES (" + vals
                + ") ON CONFLICT (" + key + ") DO UPDATE SET " + set;
        }
    },

    MYSQL {
        @Override String blobType() { return "MEDIUMBLOB"; }

        // A bounded length so the column can be used as a key.
        @Override String keyType() { return "VARCHAR(64)"; }

        @Override
        String autoIncrementPrimaryKey() { return "BIGINT AUTO_INCREMENT PRIMARY KEY"; }

        @Override
        public String upsert(String table, String key, String cols, String vals, String set) {
            // MySQL names no conflict target here; any unique key on the table can trigger the
            // update.
            return "INSERT INTO " + table + " (" + key + ", " + cols + ") VALUES (" + vals
                + ") ON DUPLICATE KEY UPDATE " + set;
        }
    };

    abstract String blobType();

    abstract String keyType();

    abstract String autoIncrementPrimaryKey();

    /**
     * Insert or update on the primary key.
     */
    public abstract String upsert(String table, String keyColumn, String otherColumns,
                                  String otherPlaceholders, String onConflictSet);

    /**
     * How an upsert refers to the value it was trying to write.
     *
     * SQLite and MySQL spell this differently — `excluded.col` and
     * `VALUES(col)`.
     */
    public String excluded(String column) {
        // SQLite uses a table prefix while MySQL wraps the column in a function, so callers must
        // not build this string themselves.
        return this == SQLITE ? "excluded." + column : "VALUES(" + column + ")";
    }
}
