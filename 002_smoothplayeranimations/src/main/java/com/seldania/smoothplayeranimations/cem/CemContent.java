package com.seldania.smoothplayeranimations.cem;

import com.seldania.smoothplayeranimations.SmoothAnim;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Resolves and caches the active CEM player animation. Precedence:
 *
 * <ol>
 *   <li>A resource pack's CEM body pack under {@code assets/minecraft/emf/cem/}
 *       if present, else {@code optifine/cem/}.</li>
 *   <li>The bundled fallback embedded under
 *       {@code assets/smoothplayeranimations/cem/}.</li>
 * </ol>
 *
 * <p>Parsed once and cached; call {@link #invalidate()} on a resource reload.
 */
public final class CemContent {

    /** Where a CEM pack is found, in precedence order. */
    private static final String[][] SOURCES = {
            {"minecraft", "emf/cem"},
            {"minecraft", "optifine/cem"},
    };
    /** Entry model file of a CEM pack. */
    private static final String ENTRY = "player.jem";
    /** Keyed clip library file. */
    private static final String CLIPS_ENTRY = "player_clips.json";

    private static final String BUNDLED_BASE = "/assets/smoothplayeranimations/cem/";

    /** The single active animation (resource pack CEM if any, else bundled). */
    private static CemAnim cached;
    /**
     * Latches a failed load so the scan is not repeated every frame; only invalidate() clears it.
     */
    private static boolean triedAndFailed;
    /**
     * Set only when the bundled fallback was loaded; adoptedPack() and fullCoverage() count pack
     * content only while this is false.
     */
    private static boolean bundledActive;

    /** A CEM pack adopted for the body (the highest-priority one found): drives the
     *  locomotion. null if the body is on the bundled default. */
    public record AdoptedPack(String jem, String dir, String packId) {}
    private static AdoptedPack adoptedPack;
    /** A separate face-only CEM pack, adopted independently of the body pack. */
    private static AdoptedPack facePack;
    /**
     * Set only by loadFromPack; non-null also means the face slot is taken, so lower-priority face
     * packs are ignored.
     */
    private static CemAnim faceAnim;

    private static ClipSet clipsCached;
    private static boolean clipsTried;

    /** Hybrid rig parsed from {@code player_clips_v2.json}. Preferred over the
     *  clip set and the pure-CEM path when present. */
    private static HybridRig rigCached;
    private static boolean rigTried;

    /** Bumps on a content reload; lets players with a stale CEM retarget. */
    private static int generation;

    private CemContent() {
    }

    /** Monotonic counter incremented by {@link #invalidate()}. */
    public static int generation() {
        return generation;
    }

    /** The client resource manager, or null outside a live client. */
    private static ResourceManager resourceManager() {
        Minecraft mc = Minecraft.getInstance();
        return mc == null ? null : mc.getResourceManager();
    }

    /** The adopted body pack (null when on the bundled default). */
    public static AdoptedPack adoptedPack() {
        get(); // ensure loaded
        return bundledActive ? null : adoptedPack;
    }

    /** The adopted face pack, if any. */
    public static AdoptedPack facePack() {
        get();
        // Can be non-null while the body is on the bundled fallback, since the face pack is
        // adopted independently.
        return facePack;
    }

    /** The face pack's parsed animation (null if none). */
    public static CemAnim faceAnim() {
        get();
        return faceAnim;
    }

    /**
     * Reads a sibling file of a CEM pack — namespace {@code minecraft}, path
     * {@code dir/file} — preferring the pack {@code packId}. Returns null if absent.
     */
    public static String readPackFile(String dir, String file, String packId) {
        ResourceManager rm = resourceManager();
        // The namespace is fixed to minecraft, matching every entry in SOURCES.
        return rm == null ? null : readSibling(rm, "minecraft", dir + "/" + file, packId);
    }

    /** Drops the cached content so the next {@link #get()} / {@link #clips()} / {@link #rig()} re-read. */
    public static void invalidate() {
        cached = null;
        triedAndFailed = false;
        bundledActive = false;
        adoptedPack = null;
        facePack = null;
        faceAnim = null;
        FaceOverlay.invalidate();
        clipsCached = null;
        clipsTried = false;
        rigCached = null;
        rigTried = false;
        // The generation is bumped before the animation classes are notified, so existing
        // instances report isStale() once per-player state is dropped.
        generation++;
        CemPlayerAnimation.onContentReload();
        ClipPlayerAnimation.onContentReload();
        HybridPlayerAnimation.onContentReload();
    }

    /**
     * The parsed hybrid rig, or null if no {@code player_clips_v2.json} exists
     * in any of the sources.
     */
    public static HybridRig rig() {
        // The tried flag is set only once a resource manager exists. If every source fails to
        // parse, the result stays null and is not retried until invalidate().
        if (rigCached == null && !rigTried) {
            ResourceManager rm = resourceManager();
            if (rm == null) return null; // not ready yet; retry next frame
            rigTried = true;
            for (String[] src : SOURCES) {
                // Only the highest-priority file per source is read. emf/cem is tried before
                // optifine/cem, and a parse failure falls through to the next source.
                String json = readResource(rm, src[0], src[1] + "/" + "player_clips_v2.json");
                if (json != null) {
                    try {
                        rigCached = HybridRig.parse(json);
                        SmoothAnim.LOGGER.info("[cem] loaded HYBRID rig from assets/{}/{}/player_clips_v2.json ({} clips)",
                                src[0], src[1], rigCached.clipCount());
                        break;
                    } catch (Exception e) {
                        SmoothAnim.LOGGER.error("[cem] failed to parse {}/player_clips_v2.json", src[1], e);
                    }
                }
            }
        }
        return rigCached;
    }

    /**
     * The parsed clip library, or null if no {@code player_clips.json} exists
     * in any of the sources.
     */
    public static ClipSet clips() {
        if (clipsCached == null && !clipsTried) {
            ResourceManager rm = resourceManager();
            if (rm == null) return null; // not ready yet; retry next frame
            clipsTried = true;
            for (String[] src : SOURCES) {
                String json = readResource(rm, src[0], src[1] + "/" + CLIPS_ENTRY);
                if (json != null) {
                    try {
                        clipsCached = ClipSet.parse(json);
                        SmoothAnim.LOGGER.info("[cem] loaded clip set from assets/{}/{}/{} ({} clips)",
                                src[0], src[1], CLIPS_ENTRY, clipsCached.size());
                        break;
                    } catch (Exception e) {
                        SmoothAnim.LOGGER.error("[cem] failed to parse {}/{}", src[1], CLIPS_ENTRY, e);
                    }
                }
            }
        }
        return clipsCached;
    }

    /**
     * Creates the animation for {@code player}: the hybrid rig if present, else
     * the clip set, else the pure-CEM animation; null if none is available.
     */
    public static IAnimation newAnimation(AbstractClientPlayer player) {
        // Precedence is hybrid rig, then clip set, then CEM. All three lookups are cached after
        // the first successful call.
        HybridRig hr = rig();
        if (hr != null) {
            return new HybridPlayerAnimation(player, hr);
        }
        ClipSet cs = clips();
        if (cs != null) {
            return new ClipPlayerAnimation(player, cs);
        }
        CemAnim anim = get();
        return anim != null ? new CemPlayerAnimation(player, anim) : null;
    }

    /** True when any content (hybrid rig, clip set, or CEM) is available. */
    public static boolean hasContent() {
        // Short-circuits, so the CEM pack scan in get() runs only when there is neither a rig nor
        // a clip set.
        return rig() != null || clips() != null || get() != null;
    }

    /**
     * True if a hybrid rig or clip set is present, or a resource pack's CEM
     * (not the bundled fallback) is active.
     */
    public static boolean fullCoverage() {
        if (rig() != null || clips() != null) {
            return true;
        }
        // The bundled fallback alone does not count as full coverage.
        return get() != null && !bundledActive;
    }

    /** Whether {@code a} is an auto-driven CEM animation of the current generation. */
    public static boolean isCurrent(IAnimation a) {
        if (a instanceof HybridPlayerAnimation hp) return !hp.isStale();
        if (a instanceof ClipPlayerAnimation cp) return !cp.isStale();
        if (a instanceof CemPlayerAnimation cem) return !cem.isStale();
        // Animations of any other type are never current.
        return false;
    }

    /** @return the active animation, or null if none could be loaded/parsed. */
    public static CemAnim get() {
        if (cached == null && !triedAndFailed) {
            ResourceManager rm = resourceManager();
            // Not in a live client yet: don't latch triedAndFailed (which would
            // permanently disable CEM) — leave it null this frame and retry.
            if (rm == null) return null;
            // As a side effect this also fills adoptedPack, facePack and faceAnim, even when it
            // returns null because only a face pack was found.
            cached = loadFromPack();
            bundledActive = false;
            if (cached == null) {
                // The bundled body is used only when no pack supplies a body, and a face pack may
                // still be adopted alongside it.
                cached = loadBundled();
                bundledActive = cached != null;
            }
            if (cached == null) {
                triedAndFailed = true;
                SmoothAnim.LOGGER.info("[cem] no CEM resource pack installed and no bundled content — CEM idle");
            }
        }
        return cached;
    }

    // ------------------------------------------------------------------
    // Scan the merged ResourceManager for player.jem, walking the resource
    // *stacks* so every pack that ships CEM content is seen — not just the
    // highest-priority one.
    // ------------------------------------------------------------------

    private static CemAnim loadFromPack() {
        ResourceManager rm = resourceManager();
        if (rm == null) return null;
        CemAnim bodyAnim = null;
        for (String[] src : SOURCES) {
            String ns = src[0];
            String dir = src[1];
            List<Resource> stack =
                    rm.getResourceStack(Identifier.fromNamespaceAndPath(ns, dir + "/" + ENTRY));
            // Walk high-priority -> low-priority; a face pack adopts into its
            // own slot, a body pack adopts only if no higher one did.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource res = stack.get(i);
                String jem = read(res);
                if (jem == null) continue;
                String packId = res.sourcePackId();
                try {
                    // Includes come from the same namespace and directory, preferring the pack
                    // that shipped this jem so its includes match it.
                    CemAnim anim = CemLoader.loadJem(jem, file -> readSibling(rm, ns, dir + "/" + file, packId));
                    if (anim.drivesLocomotion()) {
                        if (bodyAnim == null) {
                            SmoothAnim.LOGGER.info("[cem] loaded CEM body pack from assets/{}/{}/{} (pack {})",
                                    ns, dir, ENTRY, packId);
                            adoptedPack = new AdoptedPack(jem, dir, packId);
                            bodyAnim = anim;
                        }
                    } else if (isFacePack(jem, anim)) {
                        if (faceAnim == null) {
                            SmoothAnim.LOGGER.info("[cem] loaded CEM face pack from assets/{}/{}/{} (pack {})",
                                    ns, dir, ENTRY, packId);
                            facePack = new AdoptedPack(jem, dir, packId);
                            faceAnim = anim;
                        }
                    } else {
                        SmoothAnim.LOGGER.info("[cem] {}/{} (pack {}) is neither body nor face CEM — skipping",
                                dir, ENTRY, packId);
                    }
                    // Stops once both slots are filled, so lower-priority packs and later sources
                    // are not parsed. faceAnim persists across sources, so the body and face may
                    // come from different directories.
                    if (bodyAnim != null && faceAnim != null) return bodyAnim;
                } catch (Exception e) {
                    // A bad pack is skipped, and a lower-priority pack may still be adopted in its
                    // place.
                    SmoothAnim.LOGGER.error("[cem] failed to parse CEM pack at {}/{} (pack {})", dir, ENTRY, packId, e);
                }
            }
        }
        return bodyAnim;
    }

    /** A face pack is one that poses facial parts, or whose JEM mentions
     *  {@code player_face}. */
    private static boolean isFacePack(String jem, CemAnim anim) {
        // Limb-driving packs never reach here, because loadFromPack checks drivesLocomotion first.
        if (anim.drivesFace()) return true;
        String j = jem.toLowerCase(Locale.ROOT);
        // Case-insensitive match anywhere in the raw JEM text, keys and values alike.
        return j.contains("player_face");
    }

    /** Reads a sibling file. Prefers the pack that shipped the jem
     *  ({@code preferredPackId}) so its jpms resolve, falls back to the
     *  highest-priority pack that has it. */
    private static String readSibling(ResourceManager rm,
                                      String ns, String path, String preferredPackId) {
        List<Resource> stack = rm.getResourceStack(Identifier.fromNamespaceAndPath(ns, path));
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (preferredPackId.equals(stack.get(i).sourcePackId())) {
                return read(stack.get(i));
            }
        }
        // When the preferred pack lacks the file, the highest-priority copy is used; an empty
        // stack gives null.
        return stack.isEmpty() ? null : read(stack.get(stack.size() - 1));
    }

    private static String read(Resource res) {
        try (InputStream in = res.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any read failure is treated like a missing file, and callers skip it.
            return null;
        }
    }

    /** Reads the highest-priority resource for {@code ns:path}, or null. */
    private static String readResource(ResourceManager rm, String ns, String path) {
        Optional<Resource> res = rm.getResource(Identifier.fromNamespaceAndPath(ns, path));
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Bundled fallback: read the default JEM + JPMs directly off the mod
    // classpath, used when no resource pack ships CEM content.
    // ------------------------------------------------------------------

    private static CemAnim loadBundled() {
        String jem = readBundled(ENTRY);
        if (jem == null) {
            return null;
        }
        try {
            // Includes resolve only from the bundled directory, so bundled content never mixes
            // with resource-pack files.
            CemAnim anim = CemLoader.loadJem(jem, CemContent::readBundled);
            SmoothAnim.LOGGER.info("[cem] loaded bundled CEM content");
            return anim;
        } catch (Exception e) {
            SmoothAnim.LOGGER.error("[cem] failed to parse bundled CEM content", e);
            return null;
        }
    }

    /** Reads a file from the bundled fallback under {@code assets/smoothplayeranimations/cem/}. */
    private static String readBundled(String fileName) {
        // The leading slash makes the path absolute from the classpath root rather than relative
        // to this class's package. A missing file yields a null stream.
        try (InputStream in = CemContent.class.getResourceAsStream(BUNDLED_BASE + fileName)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
