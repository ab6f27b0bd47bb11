// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack (not the real class): a resource
// pack, either a folder or the assets/ found on the class path (folder null).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Serves one pack's files straight from disk. A pack is either a folder holding assets/, or, with
 * a null folder, whatever the class loader finds. For the class path, getResource takes the first
 * match the loader returns, while listResources walks every assets root that is a plain directory
 * or a jar and skips roots of any other protocol. Files whose namespace or path fails
 * Identifier.tryParse are skipped without notice.
 */
public final class Pack {
    private final String id;
    private final Path folder;

    public Pack(String id, Path folder) {
        this.id = id;
        this.folder = folder;
    }

    public String getId() { return id; }

    private static String file(Identifier id) {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }

    private static ClassLoader loader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return cl != null ? cl : Pack.class.getClassLoader();
    }

    /** This pack's copy of the file, or null. */
    public Resource getResource(Identifier id) {
        try {
            if (folder == null) {
                URL url = loader().getResource(file(id));
                return url == null ? null : new Resource(this.id, url);
            }
            Path p = folder.resolve(file(id));
            return Files.isRegularFile(p) ? new Resource(this.id, p.toUri().toURL()) : null;
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Calls the sink for each file under assets/NS/FOLDER/ in this pack. */
    public void listResources(String dir, BiConsumer<Identifier, Resource> sink) {
        try {
            if (folder != null) {
                listFolder(folder, dir, sink);
                return;
            }
            Enumeration<URL> roots = loader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    listFolder(Path.of(url.toURI()).getParent(), dir, sink);
                } else if (url.getProtocol().equals("jar")) {
                    listJar(((JarURLConnection) url.openConnection()).getJarFileURL(), dir, sink);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void listFolder(Path root, String dir, BiConsumer<Identifier, Resource> sink) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) return;
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path nsDir : (Iterable<Path>) namespaces::iterator) {
                Path base = nsDir.resolve(dir);
                if (!Files.isDirectory(base)) continue;
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (!Files.isRegularFile(f)) continue;
                        String path = nsDir.relativize(f).toString().replace('\\', '/');
                        Identifier id = Identifier.tryParse(nsDir.getFileName() + ":" + path);
                        if (id != null) sink.accept(id, new Resource(this.id, f.toUri().toURL()));
                    }
                }
            }
        }
    }

    private void listJar(URL jarUrl, String dir, BiConsumer<Identifier, Resource> sink)
            throws IOException, URISyntaxException {
        try (JarFile jar = new JarFile(Path.of(jarUrl.toURI()).toFile())) {
            for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                String name = en.nextElement().getName();
                if (!name.startsWith("assets/") || name.endsWith("/")) continue;
                String rest = name.substring("assets/".length());
                int slash = rest.indexOf('/');
                if (slash < 0 || !rest.startsWith(dir + "/", slash + 1)) continue;
                Identifier id = Identifier.tryParse(rest.substring(0, slash) + ":" + rest.substring(slash + 1));
                if (id != null) sink.accept(id, new Resource(this.id, new URL("jar:" + jarUrl + "!/" + name)));
            }
        }
    }
}
