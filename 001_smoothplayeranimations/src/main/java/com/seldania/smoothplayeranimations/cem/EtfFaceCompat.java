package com.seldania.smoothplayeranimations.cem;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Optional, soft compatibility with Entity Texture Features: resolve which texture ETF
 * renders on a player's model. All access is reflective, so every entry point degrades to
 * the vanilla skin when ETF is absent or when any reflective lookup fails.
 *
 * <p>We only ever READ what ETF decides (the player texture and its emissive pairing);
 * ETF content is never re-ordered or re-drawn.
 */
public final class EtfFaceCompat {

    public static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("entity_texture_features");

    /**
     * The skin to render from: the ETF variant and, when ETF pairs one with it, that
     * variant's emissive texture (null when none).
     */
    public record Skin(Identifier base, Identifier emissive) {
        public static Skin vanilla(Identifier tex) {
            return new Skin(tex, null);
        }
    }

    // Lazily resolved reflective handles; null inner values mean a single lookup failed and
    // that step is skipped for every player (degrade, never crash).
    private static boolean resolved;
    private static Object manager;
    private static Method getPlayerTextureM, getBaseTexM, getEmissiveM;
    private static Method apiVariantM, apiEmissiveM;

    private EtfFaceCompat() {}

    /**
     * Resolve ETF's rendered skin for a player, given vanilla's own skin texture.
     */
    public static Skin resolve(AbstractClientPlayer player, Identifier vanilla) {
        // With a null vanilla texture the result is a Skin with both fields null.
        if (!PRESENT || player == null || vanilla == null) return Skin.vanilla(vanilla);
        resolveMethods();

        Identifier base = vanilla;
        Identifier emissive = null;
        try {
            // Path 1 — ETF's player texture for this player.
            if (manager != null && getPlayerTextureM != null && getBaseTexM != null) {
                Object playerTexture = getPlayerTextureM.invoke(manager, player, vanilla);
                if (playerTexture != null) {
                    Object baseTex = getBaseTexM.invoke(playerTexture, player);
                    if (baseTex instanceof Identifier id) base = id; // null for vanilla — keep vanilla
                    if (getEmissiveM != null) {
                        Object emm = getEmissiveM.invoke(playerTexture);
                        if (emm instanceof Identifier id) emissive = id;
                    }
                }
            }
            // Path 2 — ETF API fallbacks when path 1 yielded nothing.
            if (vanilla.equals(base) && apiVariantM != null) {
                Object variant = apiVariantM.invoke(null, player, vanilla);
                if (variant instanceof Identifier id) base = id;
            }
            // An emissive found by path 1 wins. The API is asked only when path 1 found none.
            if (emissive == null && apiEmissiveM != null) {
                Object emm = apiEmissiveM.invoke(null, player, vanilla);
                if (emm instanceof Identifier id) emissive = id;
            }
        } catch (Throwable ignored) {
            return Skin.vanilla(vanilla);
        }
        return new Skin(base, emissive);
    }

    private static synchronized void resolveMethods() {
        if (resolved) return;
        // Set before the lookups, so they run once per session. A failed lookup is never retried,
        // and its path stays off for good.
        resolved = true;
        try {
            Class<?> mgrCl = Class.forName("traben.entity_texture_features.features.ETFManager");
            manager = mgrCl.getMethod("getInstance").invoke(null);
            getPlayerTextureM = mgrCl.getMethod("getPlayerTexture",
                    Player.class, Identifier.class);
            Class<?> ptCl = Class.forName(
                    "traben.entity_texture_features.features.player.ETFPlayerTexture");
            getBaseTexM = ptCl.getMethod("getBaseTextureIdentifierOrNullForVanilla", Player.class);
            getEmissiveM = ptCl.getMethod("getBaseTextureEmissiveIdentifierOrNullForNone");
        } catch (Throwable ignored) {
            // Clear every path-1 handle so that a partial lookup cannot satisfy the all-non-null
            // guard in resolve.
            manager = null;
            getPlayerTextureM = null;
            getBaseTexM = null;
            getEmissiveM = null;
        }
        // A separate try, so the API path is still looked up when the manager classes are missing.
        try {
            Class<?> api = Class.forName("traben.entity_texture_features.ETFApi");
            apiVariantM = api.getMethod("getCurrentETFVariantTextureOfEntity",
                    Entity.class, Identifier.class);
            apiEmissiveM = api.getMethod("getCurrentETFEmissiveTextureOfEntityOrNull",
                    Entity.class, Identifier.class);
        } catch (Throwable ignored) {
            apiVariantM = null;
            apiEmissiveM = null;
        }
    }
}
