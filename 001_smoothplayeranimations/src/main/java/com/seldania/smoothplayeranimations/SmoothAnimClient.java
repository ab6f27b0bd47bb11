package com.seldania.smoothplayeranimations;

import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.BuiltinHxsGate;
import com.seldania.smoothplayeranimations.anim.EasyNpcCompat;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.cem.EmfCompat;
import com.seldania.smoothplayeranimations.cem.FaPackAutoReload;
import com.seldania.smoothplayeranimations.config.ConfigGui;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.render.FaceOverlayLayer;
import com.seldania.smoothplayeranimations.render.LanternItemModelProperty;
import com.seldania.smoothplayeranimations.state.PlayerStateMachine;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityTypes;

/**
 * Client-side entrypoint.
 *
 * <p>Each client tick it walks the player list and:
 * <ol>
 *   <li>Drops the state machines of players farther away than the cull distance.</li>
 *   <li>Updates the state machine for each remaining player.</li>
 *   <li>Retries the {@link BetterCombatCompat} attack animation patch until it succeeds.</li>
 * </ol>
 *
 * <p>Reload listener: on resource reload the {@link ItemAnimationRules} and
 * related caches are reloaded and all active players are reset on the next tick.
 */
public final class SmoothAnimClient implements ClientModInitializer {

    /**
     * Weak keys let a machine disappear once its player object is no longer reachable elsewhere,
     * so players leaving the world need no explicit removal here.
     */
    private final Map<AbstractClientPlayer, PlayerStateMachine> machines = new WeakHashMap<>();
  /**
   * Starts true so that a config already disabled at startup still causes one reset on the first
   * active tick.
   */
  private boolean wasEnabled = true;
  /**
   * Seeded in registerCore from the config, so the first tick sees no change and does not reset.
   */
  private boolean wasCemAnimation;
  /**
   * Set by the reload listener and consumed on the next tick that has a level and is not paused.
   */
  private boolean rebuildAfterReload;
    /** True until {@link BetterCombatCompat#patchBcAttackAnimations()} succeeds;
     *  set again after every resource reload. */
    private boolean needsBcAnimPatch = true;

    @Override
    public void onInitializeClient() {
        registerCore();

        LanternItemModelProperty.registerFabric();

        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override public Identifier getFabricId() {
                        return SmoothAnim.id("swing_rules");
                    }
                    @Override public void onResourceManagerReload(ResourceManager manager) {
                        SmoothAnimClient.this.onReload(manager);
                    }
                });

        ClientTickEvents.END_CLIENT_TICK.register(this::clientTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> EmfCompat.restoreOnExit());

        // Adds the face overlay layer to player renderers and lets EasyNpc inspect every renderer.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register(
                (entityType, renderer, helper, context) -> {
                    if (entityType == EntityTypes.PLAYER
                            && renderer.getModel() instanceof PlayerModel) {
                        helper.register(new FaceOverlayLayer(renderer));
                    }
                    EasyNpcCompat.onRenderer(entityType, renderer);
                });

        SmoothAnim.LOGGER.info("SmoothPlayerAnimations client initialized.");
    }

     private void registerCore() {
    SmoothAnimConfig.register();
    // Read only after the config is registered, giving the baseline that clientTick compares
    // against.
    wasCemAnimation = SmoothAnimConfig.get().procedural.cemAnimation;
     ItemAnimationRules.registerConfigHook();
     BuiltinHxsGate.registerConfigHook();
    EmfCompat.bootstrap();
    ConfigGui.init();
    PlayerAnimManager.registerLayers();
     }

    /** Invoked when resource packs reload. Reloads the rule caches and marks
     *  the players and the Better Combat patch for a rebuild. */
     private void onReload(ResourceManager manager) {
    ItemAnimationRules.reload(manager);
      BuiltinHxsGate.reload(manager);
    PlayerAnimManager.clearLengthCaches();
      CemContent.invalidate();
    EmfCompat.onResourceReload();
    needsBcAnimPatch = true;
     rebuildAfterReload = true;
     }

    private void clientTick(Minecraft mc) {
    FaPackAutoReload.tick(mc);
    EmfCompat.tick(mc);
    // The two calls above run even while paused or with no level. Everything below needs mc.level,
    // so pending resets wait until this check passes.
    if (mc.level == null || mc.isPaused()) return;

    // A reload can happen with no world loaded, so the reset is deferred to a tick where players
    // exist.
    if (rebuildAfterReload) {
      resetActivePlayers(mc);
      rebuildAfterReload = false;
    }

    boolean cemAnimation = SmoothAnimConfig.get().procedural.cemAnimation;
    // Switching CEM animation resets every player so their machines are rebuilt under the new
    // mode.
    if (cemAnimation != wasCemAnimation) {
      resetActivePlayers(mc);
      wasCemAnimation = cemAnimation;
    }

    boolean enabled = SmoothAnimConfig.get().enabled;
    if (!enabled) {
      // Resets only on the change from enabled to disabled. Later disabled ticks return without
      // touching players.
      if (wasEnabled) {
        resetActivePlayers(mc);
        wasEnabled = false;
      }
      return;
    }
    // Re-armed so that the next disable resets again.
    wasEnabled = true;

        EasyNpcCompat.tick(mc);
        // Better Combat attack patch, retried each tick until it takes effect.
        if (needsBcAnimPatch && BetterCombatCompat.patchBcAttackAnimations()) {
            needsBcAnimPatch = false;
        }

        // Players farther than 48 blocks from the local player are not animated
        // and their previous machine is dropped.
        LocalPlayer self = mc.player;
        // Compared squared to avoid a square root: 48 × 48 = 2304.
        final double maxDistSq = 48.0 * 48.0;

        for (AbstractClientPlayer p : mc.level.players()) {
            // With no local player nobody is culled, and the local player itself is never culled.
            boolean farAway = self != null && p != self
                    && p.distanceToSqr(self) > maxDistSq;
            if (farAway) {
                // remove returns null when no machine existed, so clearAll runs only once per
                // eviction.
                PlayerStateMachine dropped = machines.remove(p);
                if (dropped != null) {
                    // Reset the evicted player once so it is not left in a mid-pose.
                    PlayerAnimManager.clearAll(p);
                }
                continue;
            }
            // A fresh machine is created when a player first comes into range, or after a reset
            // has cleared the map.
            machines.computeIfAbsent(p, k -> new PlayerStateMachine()).tick(p);
        }
    }

    /**
     * Callers must ensure mc.level is non-null. Animations are cleared before the machines are
     * dropped, so new machines start from a clean pose.
     */
    private void resetActivePlayers(Minecraft mc) {
    for (AbstractClientPlayer player : mc.level.players()) {
      PlayerAnimManager.clearAll(player);
    }
    machines.clear();
    }
}
