/*
 * Client entry point that hooks the mod into the game: at startup it registers config, animation
 * layers, a client resource reload listener, an end-of-tick handler and a face overlay on
 * player-model renderers. Each reload refreshes ItemAnimationRules, BuiltinHxsGate data and
 * caches, and rearms the attack-animation patch. Each unpaused tick with a level loaded drives one
 * PlayerStateMachine per nearby player. The enabled flag and the range check decide when overlays
 * are cleared and machines dropped.
 */
package com.seldania.smoothplayeranimations;

import com.seldania.smoothplayeranimations.anim.BetterCombatCompat;
import com.seldania.smoothplayeranimations.anim.BuiltinHxsGate;
import com.seldania.smoothplayeranimations.anim.PlayerAnimManager;
import com.seldania.smoothplayeranimations.cem.CemContent;
import com.seldania.smoothplayeranimations.cem.EmfCompat;
import com.seldania.smoothplayeranimations.cem.FaPackAutoReload;
import com.seldania.smoothplayeranimations.config.ConfigGui;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;
import com.seldania.smoothplayeranimations.render.FaceOverlayLayer;
import com.seldania.smoothplayeranimations.state.PlayerStateMachine;
import com.seldania.smoothplayeranimations.state.content.ItemAnimationRules;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.ClientModInitializer;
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

public final class SmoothAnimClient implements ClientModInitializer {

    /** 每个客户端玩家一个状态机，弱引用避免泄漏。 */
    private final Map<AbstractClientPlayer, PlayerStateMachine> machines = new WeakHashMap<>();
    /**
     * Starts true so that, if the mod is already disabled on the first ticked frame, overlays are
     * still cleared once before the flag drops.
     */
    private boolean wasEnabled = true;
    /**
     * Cleared only once patchBcAttackAnimations reports success; onReload sets it again.
     */
    private boolean needsBcAnimPatch = true;

    @Override
    public void onInitializeClient() {
        registerCore();

        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    // Stable listener id for Fabric; resolves to
                    // smoothplayeranimations:swing_rules.
                    @Override public Identifier getFabricId() { return SmoothAnim.id("swing_rules"); }
                    @Override public void onResourceManagerReload(ResourceManager manager) {
                        SmoothAnimClient.this.onReload(manager);
                    }
                });

        ClientTickEvents.END_CLIENT_TICK.register(this::clientTick);

        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            if (renderer.getModel() instanceof PlayerModel) {
                helper.register(new FaceOverlayLayer(renderer));
            }
        });

        SmoothAnim.LOGGER.info("SmoothPlayerAnimations client initialized.");
    }

    private void registerCore() {
        SmoothAnimConfig.register();
        ConfigGui.init();

        PlayerAnimManager.registerLayers();
        // Also called from onReload, so shield sync runs at startup and after each resource
        // reload.
        EmfCompat.syncPlayerShield();
    }

    private void onReload(ResourceManager manager) {
        ItemAnimationRules.reload(manager);
        BuiltinHxsGate.reload(manager);
        PlayerAnimManager.clearLengthCaches();
        CemContent.invalidate();
        EmfCompat.syncPlayerShield();
        needsBcAnimPatch = true; // 重载后重新尝试修补 BC 攻击动画
    }

    private void clientTick(Minecraft mc) {
        FaPackAutoReload.tick(mc);
        EmfCompat.tick(mc);
        // The two ticks above run even while paused or with no level; everything below, including
        // the disabled transition, waits until a level is loaded and the game is unpaused.
        if (mc.level == null || mc.isPaused()) return;
        boolean enabled = SmoothAnimConfig.get().enabled;
        if (!enabled) {
            if (wasEnabled) { // 刚关闭：清掉所有玩家的覆盖层
                for (AbstractClientPlayer p : mc.level.players()) { PlayerAnimManager.clearAll(p); }
                // Dropping the machines means re-enabling starts every player from a fresh state
                // machine.
                machines.clear();
                wasEnabled = false;
            }
            return;
        }
        wasEnabled = true;

        // 每 tick 重试，成功一次后即停。
        if (needsBcAnimPatch && BetterCombatCompat.patchBcAttackAnimations()) {
            needsBcAnimPatch = false;
        }

        // 性能：离本地玩家太远的远端玩家直接跳过。距离判定用平方（无开方），只在有本地玩家时启用。
        LocalPlayer mine = mc.player;
        // 48 blocks squared is 2304; a remote player offset by 40 and 30 blocks horizontally has
        // 1600 + 900 = 2500, so is skipped.
        double maxDistSq = 48.0 * 48.0;
        for (AbstractClientPlayer p : mc.level.players()) {
            if (mine != null && p != mine && p.distanceToSqr(mine) > maxDistSq) {
                PlayerStateMachine sm = machines.remove(p); // 超出范围：清除覆盖层
                // Clear only when a machine existed, so a player who stays out of range is not
                // cleared again each tick.
                if (sm != null) { PlayerAnimManager.clearAll(p); }
                continue;
            }
            machines.computeIfAbsent(p, k -> new PlayerStateMachine())
                    .tick(p);
        }
    }
}
