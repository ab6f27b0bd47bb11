// Stand-in for Minecraft's net.minecraft.client.Minecraft (not the real class): the client's plain
// state (player, level, screen, resources) that the host sets and drives.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    /** The screen now open, or null in game. */
    public Screen screen;
    public boolean paused;
    /** Scaled GUI size that screens are laid out in. */
    public int guiWidth = 640;
    public int guiHeight = 360;

    private Overlay overlay;
    private final PackRepository packRepository = new PackRepository();
    private ResourceManager resourceManager = new ResourceManager(List.copyOf(packRepository.getSelectedPacks()));
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final DeltaTracker deltaTracker = new DeltaTracker();

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public boolean isPaused() { return paused; }

    /** Closes the open screen and opens this one (null returns to the game). */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    /** The overlay shown while a reload runs, else null. */
    public Overlay getOverlay() { return overlay; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public PackRepository getResourcePackRepository() { return packRepository; }

    /** Listeners run by each reload, in the order added. */
    public void addReloadListener(ResourceManagerReloadListener listener) { reloadListeners.add(listener); }

    /** Rebuilds the resources from the selected packs and runs every reload listener. */
    public CompletableFuture<Void> reloadResourcePacks() {
        overlay = new Overlay();
        try {
            resourceManager = new ResourceManager(List.copyOf(packRepository.getSelectedPacks()));
            Language.load(resourceManager);
            for (ResourceManagerReloadListener l : List.copyOf(reloadListeners)) {
                l.onResourceManagerReload(resourceManager);
            }
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        } finally {
            overlay = null;
        }
    }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public Entity getCameraEntity() { return player; }
}
