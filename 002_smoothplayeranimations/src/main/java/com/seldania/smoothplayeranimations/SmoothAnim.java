/*
 * Holds the mod id and shared logger, and builds identifiers namespaced under that id.
 */
package com.seldania.smoothplayeranimations;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 公共常量：mod id 与日志。 */
public final class SmoothAnim {
    private SmoothAnim() {}

    public static final String MOD_ID = "smoothplayeranimations";
    public static final Logger LOGGER = LoggerFactory.getLogger("SmoothAnim");

    /**
     * For example, id("swing_rules") yields smoothplayeranimations:swing_rules.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
