package com.seldania.smoothplayeranimations.state.content;

import com.seldania.smoothplayeranimations.SmoothAnim;

import net.minecraft.resources.Identifier;

/** All pack animation names, in one place so renames are trivial. */
public final class Anims {
    private Anims() {
    }

    /**
     * The quoted strings are the ids the pack's animation files must use, not the field names.
     * WALK is "walking" and GLIDE is "elytra_fly", so a rename must change the string.
     */
    public static final Identifier IDLE = SmoothAnim.id("idle");
    /** Short one-shot idle variations for a player standing still. */
    public static final Identifier[] IDLE_SPECIALS = {
            SmoothAnim.id("idle_special_1"),
            SmoothAnim.id("idle_special_2"),
            SmoothAnim.id("idle_special_3")
    };
    public static final Identifier WALK = SmoothAnim.id("walking");
    /** Slow, cautious walking step. */
    public static final Identifier WALK_SLOW = SmoothAnim.id("walk_slow");
    /** Walking backwards. */
    public static final Identifier WALK_BACK = SmoothAnim.id("walk_back");
    /** Alternating left/right steps down. */
    public static final Identifier STEP_DOWN_LEFT = SmoothAnim.id("step_down_left");
    /**
     * Pairs with STEP_DOWN_LEFT. Renaming one side without the other leaves half of the
     * alternation without an animation.
     */
    public static final Identifier STEP_DOWN_RIGHT = SmoothAnim.id("step_down_right");
    public static final Identifier RUN = SmoothAnim.id("running");
    public static final Identifier SNEAK_IDLE = SmoothAnim.id("sneak_idle");
    public static final Identifier SNEAK_WALK = SmoothAnim.id("sneak_walk");
    /**
     * The FIRST/SECOND ids come in pairs, as do the bounce jump and fall. Keep each pair's strings
     * in step with the pack.
     */
    public static final Identifier JUMP_FIRST = SmoothAnim.id("jump_first");
    public static final Identifier JUMP_SECOND = SmoothAnim.id("jump_second");
    /** Gentle variants of the jump cycle. */
    public static final Identifier JUMP_SLOW_FIRST = SmoothAnim.id("jump_slow_first");
    public static final Identifier JUMP_SLOW_SECOND = SmoothAnim.id("jump_slow_second");
    public static final Identifier FALL_FIRST = SmoothAnim.id("fall_first");
    public static final Identifier FALL_SECOND = SmoothAnim.id("fall_second");
    /**
     * FALLING is a separate id from the FALL_FIRST/FALL_SECOND pair, and SLOW_FALLING is separate
     * again.
     */
    public static final Identifier FALLING = SmoothAnim.id("falling");

    /** Falling with slow falling. */
    public static final Identifier SLOW_FALLING = SmoothAnim.id("slow_falling");

    /** A bounce jump, and the fall that follows it. */
    public static final Identifier BOUNCE_JUMP = SmoothAnim.id("bounce_jump");
    public static final Identifier BOUNCE_FALL = SmoothAnim.id("bounce_fall");

    /** Riding a horse — moving, and standing still. */
    public static final Identifier HORSE_RIDING = SmoothAnim.id("horse_riding");
    public static final Identifier HORSE_RIDING_IDLE = SmoothAnim.id("horse_riding_idle");

    /** Swimming. */
    public static final Identifier SWIM = SmoothAnim.id("swimming");

    /** Gliding with an Elytra. */
    public static final Identifier GLIDE = SmoothAnim.id("elytra_fly");
    /** Floating under water without moving. */
    public static final Identifier SWIM_IDLE = SmoothAnim.id("swim_idle");
    /** Climbing a ladder or vine. */
    public static final Identifier CLIMB = SmoothAnim.id("climbing");
    /** Hanging onto a ladder or vine, not climbing. */
    public static final Identifier CLIMB_IDLE = SmoothAnim.id("climbing_idle");
    /** Crawling through a low gap. */
    public static final Identifier CRAWL = SmoothAnim.id("crawling");
    /** Crawling pose without moving. */
    public static final Identifier CRAWL_IDLE = SmoothAnim.id("crawl_idle");

    /** One-shot played when the player stops sprinting. */
    public static final Identifier SPRINT_STOP = SmoothAnim.id("sprint_stop");
}
