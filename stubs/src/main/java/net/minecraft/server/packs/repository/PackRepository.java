// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository (not the real class):
// the selected packs, the class-path pack first, then the folders in the order they were added.
package net.minecraft.server.packs.repository;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PackRepository {
    /** Id of the pack made of the assets/ found on the class path. */
    public static final String MOD_RESOURCES = "mod_resources";
    private final List<Pack> selected = new ArrayList<>(List.of(new Pack(MOD_RESOURCES, null)));

    public Collection<Pack> getSelectedPacks() { return List.copyOf(selected); }

    /** Adds a folder pack on top; its id is the folder's name. */
    public Pack addFolderPack(Path folder) {
        Pack pack = new Pack(folder.getFileName().toString(), folder);
        selected.add(pack);
        return pack;
    }
}
