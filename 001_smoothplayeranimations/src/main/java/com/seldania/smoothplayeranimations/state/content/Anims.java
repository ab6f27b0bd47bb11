/*
 * Central table of animation identifiers, each built once at class load through SmoothAnim.id, so
 * code names a clip by constant instead of spelling its id. RidingAnimations.forVehicle reads the
 * horse and boat entries to build its RideAnims sets. Changing a string here changes which clip
 * resource is requested, while every caller keeps using the same field.
 */
package com.seldania.smoothplayeranimations.state.content;

import com.seldania.smoothplayeranimations.SmoothAnim;

import net.minecraft.resources.Identifier;

/**
 * The animation ids this mod requests, all in this mod's namespace. Grouped: dedicated
 * locomotion · core movement · crouch · airborne · riding · swim / climb / crawl · transitions.
 */
public final class Anims {
    private Anims() {}

    // [Dedicated Locomotion]
    public static final Identifier IDLE = SmoothAnim.id("idle");
    /** Idle fidget clips. */
    public static final Identifier[] IDLE_SPECIALS = {
            SmoothAnim.id("idle_special_1"),
            SmoothAnim.id("idle_special_2"),
    };
    /**
     * Field names and id paths differ in places (WALK is "walking", RUN is "running"), so a pack
     * has to supply the clip under the string, not the field name.
     */
    public static final Identifier WALK = SmoothAnim.id("walking");
    public static final Identifier WALK_SLOW = SmoothAnim.id("walk_slow"); // the gait's slow variant
    public static final Identifier RUN = SmoothAnim.id("running");

    // [Core Movement]
    // [Crouch]
    public static final Identifier SNEAK_IDLE = SmoothAnim.id("sneak_idle");
    public static final Identifier SNEAK_WALK = SmoothAnim.id("sneak_walk");

    //  [Air 1]
    public static final Identifier JUMP_FIRST = SmoothAnim.id("jump_first");
    public static final Identifier JUMP_SECOND = SmoothAnim.id("jump_second");
    public static final Identifier JUMP_SLOW_FIRST = SmoothAnim.id("jump_slow_first");
    public static final Identifier JUMP_SLOW_SECOND = SmoothAnim.id("jump_slow_second");
    public static final Identifier FALL_FIRST = SmoothAnim.id("fall_first");
    public static final Identifier FALL_SECOND = SmoothAnim.id("fall_second");
    public static final Identifier FALLING = SmoothAnim.id("falling");
    public static final Identifier SLOW_FALLING = SmoothAnim.id("slow_falling");

    // [Air 2]
    public static final Identifier BOUNCE_JUMP = SmoothAnim.id("bounce_jump");
    public static final Identifier BOUNCE_FALL = SmoothAnim.id("bounce_fall");

    // [Riding]
    public static final Identifier HORSE_RIDING = SmoothAnim.id("horse_riding");
    /**
     * forVehicle pairs HORSE_RIDING_IDLE as the idle clip with HORSE_RIDING as the moving clip and
     * passes no turn clips, so paddleSelect is false for horses.
     */
    public static final Identifier HORSE_RIDING_IDLE = SmoothAnim.id("horse_riding_idle");

    public static final Identifier BOAT_IDLE = SmoothAnim.id("boat_idle");
    public static final Identifier BOAT_FORWARD = SmoothAnim.id("boat_forward");
    /**
     * In forVehicle this, not BOAT_FORWARD, is the boat set's moving clip, so
     * RideAnims.select(true, 0) returns it.
     */
    public static final Identifier BOAT_BACKWARD = SmoothAnim.id("boat_backward");
    /**
     * select returns this for turnDir -1, which PaddleStroke.turnDir gives when only the right
     * paddle (index 1) is rowing; only the left paddle rowing gives +1 and BOAT_TURN_RIGHT.
     */
    public static final Identifier BOAT_TURN_LEFT = SmoothAnim.id("boat_turn_left");
    public static final Identifier BOAT_TURN_RIGHT = SmoothAnim.id("boat_turn_right");

    public static final Identifier SWIM = SmoothAnim.id("swimming");
    /**
     * The id path is "elytra_fly", not "glide".
     */
    public static final Identifier GLIDE = SmoothAnim.id("elytra_fly");
    public static final Identifier SWIM_IDLE = SmoothAnim.id("swim_idle");

    public static final Identifier CLIMB = SmoothAnim.id("climbing");
    public static final Identifier CLIMB_IDLE = SmoothAnim.id("climbing_idle");

    public static final Identifier CRAWL = SmoothAnim.id("crawling");
    public static final Identifier CRAWL_IDLE = SmoothAnim.id("crawl_idle");

    public static final Identifier SPRINT_STOP = SmoothAnim.id("sprint_stop");
    public static final Identifier WALK_BACK = SmoothAnim.id("walk_back");
    public static final Identifier STEP_DOWN_LEFT = SmoothAnim.id("step_down_left");
    public static final Identifier STEP_DOWN_RIGHT = SmoothAnim.id("step_down_right");

}
