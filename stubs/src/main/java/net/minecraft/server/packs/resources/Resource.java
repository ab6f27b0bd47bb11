// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource (not the real class): one
// file of one pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class Resource {
    private final String packId;
    private final URL url;

    public Resource(String packId, URL url) {
        this.packId = packId;
        this.url = url;
    }

    public InputStream open() throws IOException { return url.openStream(); }

    public String sourcePackId() { return packId; }
}
