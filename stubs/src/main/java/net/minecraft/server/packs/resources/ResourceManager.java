// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager (not the real class):
// client assets over an ordered list of packs, the last pack on top.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;

public class ResourceManager {
    private final List<Pack> packs;

    /** Packs bottom to top. */
    public ResourceManager(List<Pack> packs) {
        this.packs = List.copyOf(packs);
    }

    public Optional<Resource> getResource(Identifier id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Resource r = packs.get(i).getResource(id);
            if (r != null) return Optional.of(r);
        }
        return Optional.empty();
    }

    /** Every pack's copy of the file, bottom to top. */
    public List<Resource> getResourceStack(Identifier id) {
        List<Resource> out = new ArrayList<>();
        for (Pack pack : packs) {
            Resource r = pack.getResource(id);
            if (r != null) out.add(r);
        }
        return out;
    }

    /** The files under assets/NS/FOLDER/ of every namespace whose id passes the filter; top pack wins. */
    public Map<Identifier, Resource> listResources(String folder, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        for (Pack pack : packs) {
            Map<Identifier, Resource> own = new TreeMap<>();
            // Within one pack the first class-path root wins, as in getResource.
            pack.listResources(folder, (id, res) -> {
                if (filter.test(id)) own.putIfAbsent(id, res);
            });
            out.putAll(own);
        }
        return out;
    }
}
