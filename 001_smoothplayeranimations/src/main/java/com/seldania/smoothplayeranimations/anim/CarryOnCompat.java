package com.seldania.smoothplayeranimations.anim;

import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Compatibility bridge for Carry On.
 *
 * <p>Derives the upper-body arm pose for a carrying player, which the {@link CarryOnHoldAnimation}
 * overlay then applies to the arm bones. An active pose script takes precedence over the default
 * pose.</p>
 *
 * <p>Every Carry On API is resolved reflectively (zero compile-time dependency) and gated by
 * {@link #PRESENT}.</p>
 */
public final class CarryOnCompat {

    private CarryOnCompat() {}

    /** True when Carry On is loaded. */
    private static final boolean PRESENT = FabricLoader.getInstance().isModLoaded("carryon");

    /** Per-player snapshot, refreshed at most once per tick. */
    private static final Map<AbstractClientPlayer, Cache> CACHE = new WeakHashMap<>();

    // Carry On classes / methods, resolved on first use (ok=false disables the effect).
    private static boolean resolved, ok;
    private static Method getCarryData;       // CarryOnDataManager.getCarryData(...)
    private static Method isCarrying;         // (result) isCarrying()
    private static Method isCarryingType;     // (result) isCarrying(type)
    private static Object typeBlock;          // BLOCK constant of the carry type enum
    private static Method getRenderWidth;     // CarryRenderHelper.getRenderWidth(...)
    // Pose scripts (data-driven arm rotations / visibility).
    private static Method getActiveScript;    // getActiveScript()
    // Config gating: arms are posed only when renderArms is true. Optional — if unresolved the
    // arms are posed.
    private static Field  renderArmsField;    // Constants.CLIENT_CONFIG.renderArms
    private static Object clientConfig;       // Constants.CLIENT_CONFIG instance
    private static Method scriptRender;       // CarryOnScript.scriptRender()
    private static Method renderLeftArm, renderRightArm;
    private static Method renderRotationLeftArm, renderRotationRightArm;
    private static Method optionalVecGetVec;  // getVec(double,double,double)
    private static boolean scriptsOk;

    /** Whether Carry On is installed (cheap; usable to skip registering the overlay entirely). */
    public static boolean present() {
        return PRESENT;
    }

    /** Whether the player is currently carrying a block/entity according to Carry On. */
    public static boolean isCarrying(AbstractClientPlayer player) {
        return snapshot(player).carrying;
    }

    /**
     * Whether the arm hold pose applies this tick: carrying, not swimming or fall flying, and at
     * least one arm shown.
     */
    public static boolean shouldPose(AbstractClientPlayer player) {
        return snapshot(player).overlay;
    }

    /**
     * Writes the right-/left-arm hold rotation into {@code bone} if it is a shown arm and the hold
     * pose applies. Returns {@code false} for other bones or when nothing was written.
     */
    public static boolean applyHold(AbstractClientPlayer player, PlayerAnimBone bone) {
        Cache c = snapshot(player);
        if (!c.overlay) return false; // no pose this tick -> leave bone untouched
        // Normalizes spellings such as "right_arm", "rightArm" and "RightArm" to "rightarm", so
        // each form matches.
        String name = bone.getName().replace("_", "").toLowerCase(Locale.ROOT);
        if (name.equals("rightarm")) {
            if (!c.right) return false;
            Bones.rotX(bone, c.rightX);
            Bones.rotY(bone, c.rightY);
            Bones.rotZ(bone, c.rightZ);
            // The held arm is always written with zero bend, replacing whatever bend a lower layer
            // set.
            Bones.bend(bone, 0f);
            return true;
        }
        if (name.equals("leftarm")) {
            if (!c.left) return false;
            Bones.rotX(bone, c.leftX);
            Bones.rotY(bone, c.leftY);
            Bones.rotZ(bone, c.leftZ);
            Bones.bend(bone, 0f);
            return true;
        }
        return false;
    }

    /**
     * Returns the shared EMPTY snapshot when Carry On is absent, so nothing below ever runs then.
     * Each player's query runs at most once per tickCount value. Every bone lookup in the same
     * tick reuses it, including a failed query, which is retried on the next tick.
     */
    private static Cache snapshot(AbstractClientPlayer player) {
        if (!PRESENT) return Cache.EMPTY;
        Cache c = CACHE.computeIfAbsent(player, p -> new Cache());
        if (c.tick == player.tickCount) return c;
        c.tick = player.tickCount;
        query(player, c);
        return c;
    }

    private static void query(AbstractClientPlayer player, Cache out) {
        // Cleared first so every early return below means "no pose", and "not carrying" until
        // carrying is set. Arm fields may keep last tick's values, but overlay=false keeps them
        // from being applied.
        out.carrying = false;
        out.overlay = false;
        resolve();
        if (!ok) return;
        try {
            Object carry = getCarryData.invoke(null, player);
            if (carry == null || !Boolean.TRUE.equals(isCarrying.invoke(carry))) return;
            out.carrying = true;
            // Arm rendering disabled in Carry On's config -> carrying, but nothing to pose.
            if (clientConfig != null && renderArmsField != null && !renderArmsField.getBoolean(clientConfig))
                return;

            // Swimming or gliding: carrying, but the arms are not posed.
            if (player.isVisuallySwimming() || player.isFallFlying()) return;

            // Worked values: standing with a block 1.0, crouching 1.2, crouching with a non-block
            // 1.5. If the type check is unavailable, the +0.3 is never added.
            float standWidth = 1.0f + (player.isCrouching() ? 0.2f : 0.0f);
            if (isCarryingType != null && typeBlock != null
                    && !Boolean.TRUE.equals(isCarryingType.invoke(carry, typeBlock))) {
                standWidth += 0.3f; // not a block -> reaches a little further out
            }
            float extraY = 0.0f;
            if (getRenderWidth != null) {
                Object w = getRenderWidth.invoke(null, player);
                if (w instanceof Number n) {
                    // Render width 1.0 gives 0, 1.15 gives 0.1, and 1.3 or wider is capped at 0.2.
                    // Only the top is clamped, so width 0.7 gives -0.2.
                    extraY = Math.min((n.floatValue() - 1.0f) / 1.5f, 0.2f);
                }
            }

            float offsetZ = 0.05f;
            // Default hold pose.
            out.rightX = -standWidth;
            // The default pose is mirrored: left Y and Z are the negated right values, while both
            // X values are -standWidth.
            out.rightY =  extraY;
            out.rightZ = -offsetZ;
            out.leftX  = -standWidth;
            out.leftY  = -extraY;
            out.leftZ  =  offsetZ;
            out.left = true;
            out.right = true;

            // An active pose script overrides the default pose.
            applyScript(carry, standWidth, extraY, offsetZ, out);
            // A script can hide both arms, leaving carrying=true but overlay=false.
            out.overlay = out.left || out.right;
        } catch (Throwable ignored) {
            // Any reflective failure counts as not carrying for the rest of this tick.
            out.carrying = false;
            out.overlay = false;
        }
    }

    /**
     * If a pose script is active, its arm visibility and rotations replace the default pose. The
     * rotations are read via {@code getVec(x,y,z)} with the default pose as the fallback values.
     */
    private static void applyScript(Object carry, float standWidth, float extraY, float offsetZ,
                                    Cache out) {
        // No-op when script handles did not resolve, so the default pose stands.
        if (!scriptsOk || getActiveScript == null) return;
        try {
            Object opt = getActiveScript.invoke(carry);
            if (!(opt instanceof Optional<?> scriptOpt) || scriptOpt.isEmpty()) return;

            Object render = scriptRender.invoke(scriptOpt.get());
            if (render == null) return;

            // Visibility is stored before the vectors are sampled. If sampling throws, the new
            // visibility stays with the default rotations.
            out.left = Boolean.TRUE.equals(renderLeftArm.invoke(render));
            out.right = Boolean.TRUE.equals(renderRightArm.invoke(render));

            // Sample with the default-pose values as fallback.
            Object leftV = optionalVecGetVec.invoke(renderRotationLeftArm.invoke(render),
                    (double) -standWidth, (double) -extraY, (double)  offsetZ);
            // The fallbacks passed equal the default pose, so a script without rotations
            // reproduces it.
            Object rightV = optionalVecGetVec.invoke(renderRotationRightArm.invoke(render),
                    (double) -standWidth, (double)  extraY, (double) -offsetZ);

            // Only overwrite the arms the script shows.
            if (out.left) {
                out.leftX = vecComp(leftV, 'x');
                out.leftY = vecComp(leftV, 'y');
                out.leftZ = vecComp(leftV, 'z');
            }
            if (out.right) {
                out.rightX = vecComp(rightV, 'x');
                out.rightY = vecComp(rightV, 'y');
                out.rightZ = vecComp(rightV, 'z');
            }
        } catch (Throwable ignored) {
            // Keep whatever was set in `out` so far.
        }
    }

    /** Reads one component of a vector object (exposes either a public field or a getter). */
    private static float vecComp(Object vec, char axis) throws ReflectiveOperationException {
        // A public field named after the axis is tried first, then a getter, e.g. 'x' becomes
        // getX().
        try {
            Field f = vec.getClass().getField(String.valueOf(axis));
            return ((Number) f.get(vec)).floatValue();
        } catch (ReflectiveOperationException ignored) {
            String accessor = "get" + Character.toUpperCase(axis);
            return ((Number) vec.getClass().getMethod(accessor).invoke(vec)).floatValue();
        }
    }

    /** Lazily resolve the reflective handles once; ok=false disables the effect on any failure. */
    private static void resolve() {
        // Runs at most once. resolved is set before any lookup, so a failure is never retried and
        // ok stays false.
        if (resolved) return;
        resolved = true;
        try {
            Class<?> manager = Class.forName("tschipp.carryon.common.carry.CarryOnDataManager");
            for (Method m : manager.getMethods()) {
                // The first static single-argument method under either name is used.
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1) {
                    String n = m.getName();
                    if (n.equals("getCarryData") || n.equals("getCarryOnData")) {
                        getCarryData = m;
                        break;
                    }
                }
            }
            // Returns with ok still false, which disables the whole effect.
            if (getCarryData == null) return;

            Class<?> dataCls = getCarryData.getReturnType();
            isCarrying = dataCls.getMethod("isCarrying");

            // Optional refinement: is a *block* (vs anything else) in hand? Pick isCarrying(type).
            for (Method m : dataCls.getMethods()) {
                // The first single-argument isCarrying overload is taken. typeBlock is set only if
                // its parameter is an enum with a BLOCK constant. Otherwise the block/non-block
                // refinement is skipped.
                if (m.getName().equals("isCarrying") && m.getParameterCount() == 1) {
                    isCarryingType = m;
                    Class<?> typeCls = m.getParameterTypes()[0];
                    if (typeCls.isEnum()) {
                        for (Object c : typeCls.getEnumConstants()) {
                            if (c instanceof Enum<?> e && "BLOCK".equals(e.name())) {
                                typeBlock = c;
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // ---- Render width, config gating + pose scripts (all optional) ----
            try {
                Class<?> helper = Class.forName("tschipp.carryon.client.render.CarryRenderHelper");
                // Looked up with the same parameter type that getCarryData takes, since both are
                // invoked with the player.
                getRenderWidth = helper.getMethod("getRenderWidth", getCarryData.getParameterTypes()[0]);
            } catch (Throwable ignored) {
                getRenderWidth = null; // fall back to the base stand width only
            }
            try {
                Class<?> constants = Class.forName("tschipp.carryon.Constants");
                Field cfg = constants.getField("CLIENT_CONFIG");
                clientConfig = cfg.get(null);
                if (clientConfig != null) {
                    renderArmsField = clientConfig.getClass().getField("renderArms");
                }
            } catch (Throwable ignored) {
                clientConfig = null;
                renderArmsField = null; // assume renderArms=true
            }
            try {
                getActiveScript = dataCls.getMethod("getActiveScript");
                Class<?> script = Class.forName("tschipp.carryon.common.scripting.CarryOnScript");
                scriptRender = script.getMethod("scriptRender");
                Class<?> renderCls = scriptRender.getReturnType();
                renderLeftArm = renderCls.getMethod("renderLeftArm");
                renderRightArm = renderCls.getMethod("renderRightArm");
                renderRotationLeftArm = renderCls.getMethod("renderRotationLeftArm");
                renderRotationRightArm = renderCls.getMethod("renderRotationRightArm");
                optionalVecGetVec = renderRotationLeftArm.getReturnType()
                        .getMethod("getVec", double.class, double.class, double.class);
                scriptsOk = true;
            } catch (Throwable ignored) {
                scriptsOk = false; // default pose + renderArms gating still apply
            }
            // Reached even when the optional lookups above failed; only the core carry check is
            // required.
            ok = true;
        } catch (Throwable ignored) {
            ok = false;
        }
    }

    /** Per-player per-tick snapshot: what to render and the resolved upper-body pose. */
    private static final class Cache {
        /**
         * Shared result for the absent-mod case; every flag is false.
         */
        static final Cache EMPTY = new Cache();
        /**
         * MIN_VALUE so the first snapshot always queries.
         */
        int tick = Integer.MIN_VALUE;
        boolean carrying;
        boolean overlay;
        boolean left, right;
        float leftX, leftY, leftZ;
        float rightX, rightY, rightZ;
    }
}
