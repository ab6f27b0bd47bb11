// Stand-in for PlayerAnimationLib's com.zigythebird.playeranim.animation.PlayerAnimResources (not the real one).
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.ExtraAnimationData;
import com.zigythebird.playeranimcore.animation.keyframe.BoneAnimation;
import com.zigythebird.playeranimcore.animation.keyframe.Keyframe;
import com.zigythebird.playeranimcore.animation.keyframe.KeyframeStack;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Loads every {@code assets/<ns>/player_animations/*.json} at each resource reload (the top pack's
 * copy of each file wins) and registers each clip as {@code <ns>:<name>}. File format:
 * <pre>
 * {"animations": {
 *   "&lt;name&gt;": {
 *     "length": 1.0,                    // SECONDS (x 20 = ticks); absent = 0
 *     "loop": "loop",                   // "loop" | "play_once" | "hold_on_last_frame" | true (= loop) | false; absent = play_once
 *     "bones": {
 *       "&lt;bone&gt;": {                    // head, body, torso, right_arm, left_arm, right_leg, left_leg, right_item, left_item
 *         "rotation": {"0": [x, y, z], "0.5": [x, y, z]},   // time in SECONDS -> DEGREES
 *         "position": {"0": [x, y, z]},                    // time -> pixels
 *         "scale":    {"0": [x, y, z]},                    // time -> factor (1 = unscaled)
 *         "bend":     {"0": 30}                            // time -> DEGREES
 *       }}}}}
 * </pre>
 * A channel may also be a bare {@code [x, y, z]} (or number for bend): one keyframe at time 0.
 * A keyed axis replaces the bone's incoming value; channels a bone does not list are left alone.
 */
public final class PlayerAnimResources {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerAnimResources");
    private static final String FOLDER = "player_animations";
    private static final Map<String, Map<Identifier, Animation>> BY_NAMESPACE = new HashMap<>();
    private static boolean registered;

    /** Host-facing: hooks the loader into resource reloads (call before mods register their listeners). */
    public static void init() {
        if (registered) return;
        registered = true;
        Minecraft.getInstance().addReloadListener(PlayerAnimResources::reload);
    }

    public static boolean hasAnimation(Identifier id) {
        return getAnimation(id) != null;
    }

    public static Animation getAnimation(Identifier id) {
        Map<Identifier, Animation> ns = BY_NAMESPACE.get(id.getNamespace());
        return ns == null ? null : ns.get(id);
    }

    /** The (mutable) clips of one namespace. */
    public static Map<Identifier, Animation> getModAnimations(String namespace) {
        return BY_NAMESPACE.computeIfAbsent(namespace, k -> new HashMap<>());
    }

    /** Host-facing: drops every clip and reads them again from {@code manager}. */
    public static void reload(ResourceManager manager) {
        BY_NAMESPACE.clear();
        Map<Identifier, Resource> files = manager.listResources(FOLDER, id -> id.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> f : files.entrySet()) {
            String ns = f.getKey().getNamespace();
            try (Reader r = new InputStreamReader(f.getValue().open(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                if (!root.has("animations")) continue;
                for (Map.Entry<String, JsonElement> a : root.getAsJsonObject("animations").entrySet()) {
                    Identifier id = Identifier.fromNamespaceAndPath(ns, a.getKey());
                    getModAnimations(ns).put(id, parse(id, a.getValue().getAsJsonObject()));
                }
            } catch (Exception e) {
                LOGGER.warn("Skipping player animation file {}: {}", f.getKey(), e.toString());
            }
        }
    }

    private static Animation parse(Identifier id, JsonObject clip) {
        float length = clip.has("length") ? clip.get("length").getAsFloat() * 20f : 0f;
        Map<String, BoneAnimation> bones = new HashMap<>();
        if (clip.has("bones")) {
            for (Map.Entry<String, JsonElement> b : clip.getAsJsonObject("bones").entrySet()) {
                JsonObject o = b.getValue().getAsJsonObject();
                bones.put(b.getKey(), new BoneAnimation(stack(o.get("rotation"), true), stack(o.get("position"), false),
                        stack(o.get("scale"), false), axis(o.get("bend"), -1, true)));
            }
        }
        ExtraAnimationData data = new ExtraAnimationData();
        data.put("name", id.toString());
        return new Animation(length, loopType(clip.get("loop")), bones, data);
    }

    private static Animation.LoopType loopType(JsonElement e) {
        if (e == null || e.isJsonNull()) return Animation.LoopType.PLAY_ONCE;
        if (e.getAsJsonPrimitive().isBoolean()) {
            return e.getAsBoolean() ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE;
        }
        return Animation.LoopType.valueOf(e.getAsString().toUpperCase(Locale.ROOT));
    }

    private static KeyframeStack stack(JsonElement e, boolean degrees) {
        return new KeyframeStack(axis(e, 0, degrees), axis(e, 1, degrees), axis(e, 2, degrees));
    }

    /** Keyframes of one axis ({@code index} into each [x, y, z], or -1 for a plain number), sorted by time. */
    private static List<Keyframe> axis(JsonElement e, int index, boolean degrees) {
        List<Keyframe> out = new ArrayList<>();
        if (e == null || e.isJsonNull()) return out;
        if (!e.isJsonObject()) {
            out.add(new Keyframe(0f, value(e, index, degrees)));
            return out;
        }
        for (Map.Entry<String, JsonElement> k : e.getAsJsonObject().entrySet()) {
            out.add(new Keyframe(Float.parseFloat(k.getKey()) * 20f, value(k.getValue(), index, degrees)));
        }
        out.sort(Comparator.comparingDouble(Keyframe::tick));
        return out;
    }

    private static float value(JsonElement e, int index, boolean degrees) {
        float v = index < 0 ? e.getAsFloat() : e.getAsJsonArray().get(index).getAsFloat();
        return degrees ? (float) Math.toRadians(v) : v;
    }
}
