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
 * Locates player CEM models + animation in installed resource packs, falling back to the
 * content bundled with the mod.
 *
 * <p>{@code .jpm} sub-models referenced by the main {@code .jem} are resolved from the
 * <em>same</em> pack via Minecraft's resource stack when that pack provides them.</p>
 */
public final class CemContent {

    /**
     * (namespace, baseDir) sources tried IN ORDER.
     */
    private static final String[][] SOURCES = { {"minecraft", "emf/cem"}, {"minecraft", "optifine/cem"}, };
    /** Player CEM model file name. */
    private static final String ENTRY = "player.jem";
    /** Clip set file name. */
    private static final String CLIPS_ENTRY = "player_clips.json";


    private CemContent() {}

    /** Bumped on every {@link #invalidate()}: lets consumers detect a discarded rig. */
    private static int generation;

    public static int generation() {
        return generation;
    }

    private static ResourceManager resourceManager() {
        Minecraft mc = Minecraft.getInstance();
        // Null until the client exists; callers treat null as "not ready" and skip memoizing so
        // the load is retried later.
        return mc == null ? null : mc.getResourceManager();
    }
    /** The adopted body pack ({@code .jem} + dir + packId); {@code null} when the bundled content is active. */
    public static AdoptedPack adoptedPack() { get(); return bundledActive ? null : adoptedPack; }

    /** Reads {@code file} under {@code dir} in the {@code minecraft} namespace, preferring pack {@code packId}. */
    public static String readPackFile(String dir, String file, String packId) {
        ResourceManager rm = resourceManager();
        // Null when resources are not available yet; otherwise the same-pack preference of
        // readSibling applies.
        return rm == null ? null : readSibling(rm, "minecraft", dir + "/" + file, packId);
    }

    /** The adopted face pack ({@code .jem} + dir + packId), or {@code null}. */
    public static AdoptedPack facePack() { get(); return facePack; }
    /** Compiled face pack animation, or {@code null}. */
    public static CemAnim faceAnim() { get(); return faceAnim; }


    public record AdoptedPack(String jem, String dir, String packId) {}
    private static AdoptedPack adoptedPack;
    private static AdoptedPack facePack;
    private static CemAnim faceAnim;
    private static ClipSet clipsCached;
    private static boolean clipsTried;

    // ── hybrid rig: try-once cache for {@link #rig()}. ──
    private static HybridRig rigCached;
    private static boolean rigTried;

    private static CemAnim cached;
    private static boolean triedAndFailed;
    /** {@link #cached} came from the bundled fallback, not an installed pack. */
    private static boolean bundledActive;

    /**
     * Invalidate every cached content source so the next access re-reads resources, and bump
     * {@link #generation} so live consumers drop their stale rigs.
     */
    public static void invalidate() {
        cached = null;
        triedAndFailed = false;
        bundledActive = false;
        adoptedPack = null;
        facePack = null;
        faceAnim = null;
        // Face overlay state is cleared with the rest so it cannot outlive the face pack that
        // produced it.
        FaceOverlay.invalidate();
        clipsCached = null;
        clipsTried = false;
        rigCached = null;
        rigTried = false;
        // Bumped after all caches are cleared and before the reload hooks run, so the hooks see
        // the new generation and empty caches.
        generation++;
        CemPlayerAnimation.onContentReload();
        ClipPlayerAnimation.onContentReload();
        HybridPlayerAnimation.onContentReload();
    }

    /**
     * The parsed hybrid rig from the first source with a parseable {@code player_clips_v2.json};
     * {@code null} if none.
     */
    public static HybridRig rig() {
        // Try-once: after one full scan a null result is kept until invalidate(). Only a missing
        // resource manager leaves it untried.
        if (rigCached == null && !rigTried) {
            ResourceManager rm = resourceManager();
            if (rm == null) return null;
            // Marked only after the resource-manager check, so a call made before resources load
            // does not lock in "none".
            rigTried = true;
            for (String[] src : SOURCES) {
                String json = readResource(rm, src[0], src[1] + "/player_clips_v2.json");
                if (json == null) continue;
                try {
                    rigCached = HybridRig.parse(json);
                    SmoothAnim.LOGGER.info("[cem] loaded HYBRID rig from assets/{}/{}/{} ({} clips)",
                            src[0], src[1], "player_clips_v2.json", rigCached.clipCount());
                    // The first parseable source wins, emf/cem before optifine/cem. A parse error
                    // logs and falls through to the next source.
                    break;
                } catch (Exception e) {
                    SmoothAnim.LOGGER.error("[cem] failed to parse {}/{}", src[1], "player_clips_v2.json", e);
                }
            }
        }
        return rigCached;
    }

    /**
     * The clip set from the first source with a parseable {@code player_clips.json};
     * {@code null} if none.
     */
    public static ClipSet clips() {
        if (clipsCached == null && !clipsTried) {
            ResourceManager rm = resourceManager();
            if (rm == null) return null;
            // Same try-once rule as rig(): a scan that finds nothing is kept until invalidate().
            clipsTried = true;
            for (String[] src : SOURCES) {
                String json = readResource(rm, src[0], src[1] + "/" + CLIPS_ENTRY);
                if (json == null) continue;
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
        return clipsCached;
    }

    /** 发放序：hybrid → {@code ClipPlayerAnimation} → {@code CemPlayerAnimation} → {@code null}。 */
    public static IAnimation newAnimation(AbstractClientPlayer p) {
        // Priority order: hybrid rig, then clip set, then compiled CEM. Each lookup is cached
        // after its first scan, so repeated calls cost no reloads.
        HybridRig hr = rig();
        if (hr != null) return new HybridPlayerAnimation(p, hr);
        ClipSet cs = clips();
        if (cs != null) return new ClipPlayerAnimation(p, cs);
        CemAnim anim = get();
        return anim != null ? new CemPlayerAnimation(p, anim) : null;
    }

    /** A rig, clip set or compiled CEM exists — bundled content counts. */
    public static boolean hasContent() {
        // May trigger all three scans on the first call.
        return rig() != null || clips() != null || get() != null;
    }

    /** A rig or clip set exists, or the compiled CEM comes from an installed pack rather than the bundled fallback. */
    public static boolean fullCoverage() {
        if (rig() != null || clips() != null) return true;
        // A compiled CEM that came only from the bundled fallback does not count as full coverage.
        return get() != null && !bundledActive;
    }

    /** {@code a} is one of our CEM players AND still bound to current content. */
    public static boolean isCurrent(IAnimation a) {
        // Players made before the last invalidate() report stale here, so callers can replace
        // them; anything that is not one of our players is never current.
        if (a instanceof HybridPlayerAnimation hp) {
            return !hp.isStale();
        }
        if (a instanceof ClipPlayerAnimation cp) {
            return !cp.isStale();
        }
        if (a instanceof CemPlayerAnimation cem) return !cem.isStale();
        return false;
    }
    // ---------------------------------------------------------------------
    //  .jem compile + bundled fallback
    // ---------------------------------------------------------------------

    /** The active compiled CEM reads {@code head_yaw}/{@code head_pitch} itself. */
    public static boolean bakesLookFromHeadAngles() { CemAnim a = get(); return a != null && a.bakesLookFromHeadAngles(); }

    /**
     * Compiled CEM content — pack scan, else bundled fallback, else {@code null} (idle).
     */
    public static CemAnim get() {
        if (cached == null && !triedAndFailed) {
            ResourceManager rm = resourceManager();
            // Only the null check matters here; the manager itself is fetched again by the
            // loaders.
            if (rm == null) return null; // not memoized — retry once resources load
            cached = loadFromPack();
            // Reset before the fallback so the flag describes this load only.
            bundledActive = false;
            if (cached == null) {
                cached = loadBundled();
                bundledActive = cached != null;
            }
            if (cached == null) {
                // A total miss is memoized until invalidate(), so later calls do not rescan.
                triedAndFailed = true;
                SmoothAnim.LOGGER.info("[cem] no CEM resource pack installed and no bundled content — CEM idle");
            }
        }
        return cached;
    }

    private static CemAnim loadFromPack() {
        ResourceManager rm = resourceManager();
        if (rm == null) return null;
        CemAnim bodyAnim = null;
        for (String[] src : SOURCES) {
            final String ns = src[0];
            final String dir = src[1];
            List<Resource> stack = rm.getResourceStack(Identifier.fromNamespaceAndPath(ns, dir + "/" + ENTRY));
            // Walks the stack from its last entry, the same end readSibling falls back to.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Resource res = stack.get(i);
                String jem = read(res);
                if (jem == null) continue;
                String packId = res.sourcePackId();
                try {
                    // Each .jpm is read from the same pack as this .jem when that pack has it.
                    CemAnim anim = CemLoader.loadJem(jem, file -> readSibling(rm, ns, dir + "/" + file, packId));
                    if (anim.drivesLocomotion()) {
                        // The first body pack found wins; later body packs are still parsed but
                        // ignored.
                        if (bodyAnim == null) {
                            SmoothAnim.LOGGER.info("[cem] loaded CEM body pack from assets/{}/{}/{} (pack {}){}",
                                    ns, dir, ENTRY, packId,
                                    anim.bakesLookFromHeadAngles()
                                            ? " — look via head_yaw (skip root.* inject)" : "");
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
                        // Neither locomotion nor face — skip.
                        SmoothAnim.LOGGER.info(
                                "[cem] {}/{} (pack {}) is neither body nor face CEM — skipping", dir, ENTRY, packId);
                        continue;
                    }
                    // Stops once both a body and a face pack are found, across all sources. Until
                    // then it keeps scanning for the missing half.
                    if (bodyAnim != null && faceAnim != null) return bodyAnim;
                    // found only one half so far — keep scanning the stack for the other half
                } catch (Exception e) {
                    SmoothAnim.LOGGER.error("[cem] failed to parse CEM pack at {}/{} (pack {})",
                            dir, ENTRY, packId, e);
                    // try the next stack entry
                }
            }
        }
        // A face-only result returns null, so get() falls back to bundled body content while
        // faceAnim stays set.
        if (bodyAnim != null) return bodyAnim;
        return null;
    }
    // ---------------------------------------------------------------------
    //  .jem / .jpm plumbing
    // ---------------------------------------------------------------------
    /**
     * A pack is a face pack iff its compiled animation drives the face ({@link CemAnim#drivesFace()})
     * or its {@code .jem} mentions {@code player_face} (case-insensitive).
     */
    private static boolean isFacePack(String jem, CemAnim anim) {
        if (anim.drivesFace()) return true;
        // Plain text match over the whole file. Locale.ROOT keeps the lowercasing independent of
        // the user's locale.
        return jem.toLowerCase(Locale.ROOT).contains("player_face");
    }
    /** Reads {@code path} from the pack {@code packId}; else the last stack entry. */
    private static String readSibling(ResourceManager rm, String ns, String path, String packId) {
        List<Resource> stack = rm.getResourceStack(Identifier.fromNamespaceAndPath(ns, path));
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (packId.equals(stack.get(i).sourcePackId())) return read(stack.get(i));
        }
        // Falls back to the last stack entry when pack packId lacks the file; an empty stack gives
        // null.
        return stack.isEmpty() ? null : read(stack.get(stack.size() - 1));
    }

    private static String read(Resource res) {
        // Any read or decode failure yields null, which callers treat as "skip this entry".
        try (InputStream in = res.open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static String readResource(ResourceManager rm, String ns, String path) {
        // Takes only the single resource the manager resolves, with no per-pack preference, unlike
        // readSibling.
        Optional<Resource> res = rm.getResource(Identifier.fromNamespaceAndPath(ns, path));
        if (res.isEmpty()) return null;
        try (InputStream in = res.get().open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    //  bundled fallback — player.jem and its .jpm files from the mod jar
    // ---------------------------------------------------------------------

    private static final String BUNDLED_BASE = "/assets/smoothplayeranimations/cem/";

    private static CemAnim loadBundled() {
        String jem = readBundled(ENTRY);
        if (jem == null) return null;
        try {
            // Sub-models are resolved only from the bundled directory, never from installed packs.
            CemAnim anim = CemLoader.loadJem(jem, CemContent::readBundled);
            SmoothAnim.LOGGER.info("[cem] loaded bundled CEM content");
            return anim;
        } catch (Exception e) {
            SmoothAnim.LOGGER.error("[cem] failed to parse bundled CEM content", e);
            return null;
        }
    }

    private static String readBundled(String fileName) {
        // The leading slash in BUNDLED_BASE makes the path absolute from the classpath root, not
        // relative to this package. A missing file gives null.
        try (InputStream in = CemContent.class.getResourceAsStream(BUNDLED_BASE + fileName)) {
            if (in == null) return null;
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
