package com.seldania.smoothplayeranimations.anim;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Player model bone names and named groups of them, plus a parser for bone masks. */
public final class BoneGroups {
    private BoneGroups() {
    }

    /**
     * parseMask switches on these strings, so each must stay a lower-case compile-time constant.
     * Input tokens are lower-cased before matching.
     */
    public static final String BODY = "body";
    public static final String TORSO = "torso";
    public static final String HEAD = "head";
    public static final String RIGHT_ARM = "right_arm";
    public static final String LEFT_ARM = "left_arm";
    public static final String RIGHT_LEG = "right_leg";
    public static final String LEFT_LEG = "left_leg";
    public static final String RIGHT_ITEM = "right_item";
    public static final String LEFT_ITEM = "left_item";

    /** Both arms. */
    public static final Set<String> ARMS = Set.of(RIGHT_ARM, LEFT_ARM);
    /** Upper body, excluding legs and body root. */
    public static final Set<String> UPPER_BODY = Set.of(HEAD, RIGHT_ARM, LEFT_ARM);
    /** Every bone, including torso and items. */
    public static final Set<String> WHOLE_BODY = Set.of(BODY, RIGHT_LEG, LEFT_LEG, TORSO, HEAD, RIGHT_ARM, LEFT_ARM, RIGHT_ITEM, LEFT_ITEM);

    /** Body root and legs. */
    public static final Set<String> LOWER_BODY = Set.of(BODY, RIGHT_LEG, LEFT_LEG);

    /**
     * Parses a comma-separated list of bone names and group keywords
     * (arms, legs, items, upper, lower, all/whole/whole_body) into an immutable set.
     */
    public static Set<String> parseMask(String spec) {
        // A null or blank spec yields an empty set, never null.
        if (spec == null || spec.isBlank()) return Set.of();
        Set<String> out = new HashSet<>();
        for (String raw : spec.split(",")) {
            // " Arms , HEAD" gives right_arm, left_arm and head.
            String t = raw.trim().toLowerCase(Locale.ROOT);
            switch (t) {
                case "arms" -> out.addAll(ARMS);
                case "upper" -> out.addAll(UPPER_BODY);
                case "lower" -> out.addAll(LOWER_BODY);
                case "all", "whole", "whole_body" -> out.addAll(WHOLE_BODY);
                case "items" -> { out.add(RIGHT_ITEM); out.add(LEFT_ITEM); }
                case "legs" -> { out.add(RIGHT_LEG); out.add(LEFT_LEG); }
                case BODY, TORSO, HEAD, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, RIGHT_ITEM, LEFT_ITEM -> out.add(t);
                // Empty tokens come from doubled commas or whitespace-only entries.
                case "" -> {
                    // ignored
                }
                default -> {
                    // Unknown tokens are ignored.
                }
            }
        }
        // The result is immutable. Names repeated across groups have already collapsed into single
        // entries.
        return Set.copyOf(out);
    }
}
