// Stand-in for the host: the resource manager of the one pack the stand-in has, the classpath's data/ or assets/ folders.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final Map<ResourceLocation, List<Resource>> resources = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));

    /** Indexes every file under <folder>/<namespace>/... on the classpath (folder "data" or "assets"). */
    public ClasspathResourceManager(String folder) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = ClasspathResourceManager.class.getClassLoader();
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) index(folder, roots.nextElement());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void index(String folder, URL root) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            if (!Files.isDirectory(dir)) return;
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    String relative = dir.relativize(file).toString().replace('\\', '/');
                    add(relative, dir.toString(), () -> Files.newInputStream(file));
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            Path jarPath = Paths.get(connection.getJarFileURL().getPath());
            try (JarFile jar = new JarFile(jarPath.toFile())) {
                String prefix = folder + "/";
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith(prefix)) continue;
                    String name = entry.getName();
                    add(name.substring(prefix.length()), jarPath.toString(), () -> {
                        JarFile open = new JarFile(jarPath.toFile());
                        InputStream in = open.getInputStream(open.getJarEntry(name));
                        return new java.io.FilterInputStream(in) {
                            @Override
                            public void close() throws IOException {
                                super.close();
                                open.close();
                            }
                        };
                    });
                }
            }
        }
    }

    private void add(String relative, String packId, Resource.Opener opener) {
        int slash = relative.indexOf('/');
        if (slash <= 0 || slash == relative.length() - 1) return;
        String namespace = relative.substring(0, slash);
        String path = relative.substring(slash + 1);
        if (!ResourceLocation.m_135843_(namespace) || !ResourceLocation.m_135841_(path)) return;
        resources.computeIfAbsent(new ResourceLocation(namespace, path), k -> new ArrayList<>()).add(new Resource(packId, opener));
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        List<Resource> stack = resources.get(id);
        // The top of the stack is the classpath root found last, whereas Minecraft's manager takes
        // the file from the pack selected last.
        return stack == null || stack.isEmpty() ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        m_214160_(folder, filter).forEach((id, stack) -> found.put(id, stack.get(stack.size() - 1)));
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String folder, Predicate<ResourceLocation> filter) {
        String prefix = folder.endsWith("/") ? folder : folder + "/";
        Map<ResourceLocation, List<Resource>> found = new LinkedHashMap<>();
        resources.forEach((id, stack) -> {
            if (id.m_135815_().startsWith(prefix) && filter.test(id) && !stack.isEmpty()) found.put(id, List.copyOf(stack));
        });
        return found;
    }
}
