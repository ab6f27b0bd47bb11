package com.seldania.smoothplayeranimations.anim;

import com.google.gson.JsonParser;
import com.seldania.smoothplayeranimations.SmoothAnim;
import com.seldania.smoothplayeranimations.config.SmoothAnimConfig;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionResult;

/**
 * Gate for SmoothAnim's built-in HXS clip set ({@link #HXS_CLIPS}).
 *
 * <ul>
 *   <li>{@link #blocked}: unless {@code cemAnimation} is enabled, a built-in HXS clip is blocked
 *       unless a resource pack overrides its file (or declares its id in an overriding file).</li>
 *   <li>{@link #mitFallback}: maps a clip in {@link #MIT_REPLACED} to its {@code _mit} variant.</li>
 * </ul>
 */
public final class BuiltinHxsGate {
	/**
	 * Paths under the smoothplayeranimations namespace. reload and blocked match ids against these
	 * exact strings.
	 */
	private static final Set<String> HXS_CLIPS = Set.of(
			"bounce_fall", "bounce_jump", "climbing_idle", "elytra_fly", "fall_first", "fall_second",
			"hold_crossbow", "hold_lantern", "hold_lantern_both", "hold_light", "hold_spear",
			"horse_riding", "horse_riding_idle", "idle_item_rose_intro", "idle_item_rose_loop",
			"idle_special_1", "idle_special_2", "jump_first", "jump_second", "jump_slow_first",
			"jump_slow_second", "punch", "release_bow", "release_crossbow", "release_trident",
			"running", "sprint_stop", "step_down_left", "step_down_right", "tool_axe_swing",
			"tool_hoe_swing", "tool_pickaxe_swing", "tool_shovel_swing", "tool_sword_swing",
			"tool_trident_swing", "use_bow", "use_crossbow", "use_shield", "use_trident_throw",
			"walk_back", "walk_slow", "walking");

	/** Clips that have a {@code <id>_mit} variant. */
	private static final Set<String> MIT_REPLACED = Set.of(
			"climbing_idle", "elytra_fly", "fall_first", "fall_second", "jump_first", "jump_second",
			"running", "sprint_stop", "walking");

	/** HXS ids provided by resource packs, as of the last {@link #reload}. */
	private static volatile Set<String> userProvided = Set.of();

	private BuiltinHxsGate() {
	}

	/** Clears the cached animation lengths whenever the config is saved. */
	public static void registerConfigHook() {
		AutoConfig.getConfigHolder(SmoothAnimConfig.class)
				.registerSaveListener((holder, cfg) -> {
					PlayerAnimManager.clearLengthCaches();
					return InteractionResult.PASS;
				});
	}

	/** Re-scans the HXS clip files for resource-pack overrides. */
	public static void reload(ResourceManager rm) {
		// Filled locally and published once at the end, so readers of the volatile field never see
		// a partly built set.
		Set<String> up = new HashSet<>();
		for (String name : HXS_CLIPS) {
			try {
				Identifier file = SmoothAnim.id("player_animations/" + name + ".json");
				// Lists every pack that provides the file; the built-in copy alone gives size 1.
				var stack = rm.getResourceStack(file);
				if (stack.size() > 1) {
					// More than one copy: a resource pack overrides the built-in file.
					up.add(name);
					// Every animation id the winning file declares counts as provided too.
					var winner = rm.getResource(file);
					winner.ifPresent(res -> {
						try (var r = new InputStreamReader(res.open(), StandardCharsets.UTF_8)) {
							var o = JsonParser.parseReader(r).getAsJsonObject();
							// Extra ids are added even when they are not in HXS_CLIPS. blocked
							// only consults paths that are in HXS_CLIPS.
							if (o.has("animations")) up.addAll(o.getAsJsonObject("animations").keySet());
						} catch (Exception ex) {
							// A malformed override still counts its own clip as provided; only its
							// extra ids are lost.
							SmoothAnim.LOGGER.warn("[hxs-gate] could not read animation ids from {}", file, ex);
						}
					});
				}
			} catch (Exception e) {
				// A failure on one clip skips that clip; the rest are still scanned.
				SmoothAnim.LOGGER.warn("[hxs-gate] could not inspect {}", name, e);
			}
		}
		userProvided = Set.copyOf(up);
	}

	/** True for a SmoothAnim HXS clip not provided by a resource pack, unless {@code cemAnimation} is on. */
	public static boolean blocked(Identifier id) {
		// With cemAnimation on, every clip passes, whatever the packs provide.
		if (SmoothAnimConfig.get().procedural.cemAnimation) {
			return false;
		}
		// Only this namespace is gated; the same path under another namespace is never blocked.
		return "smoothplayeranimations".equals(id.getNamespace())
				&& HXS_CLIPS.contains(id.getPath())
				&& !userProvided.contains(id.getPath());
	}

	/** The {@code _mit} variant for {@code id}, or null when it has none. See {@link #MIT_REPLACED}. */
	public static Identifier mitFallback(Identifier id) {
		// Only the path is checked, so an id from any namespace maps to SmoothAnim.id(path +
		// "_mit"); "running" gives "running_mit".
		return MIT_REPLACED.contains(id.getPath())
				? SmoothAnim.id(id.getPath() + "_mit") : null;
	}
}
