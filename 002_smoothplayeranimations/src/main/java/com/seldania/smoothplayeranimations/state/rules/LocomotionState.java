/*
 * Lists the locomotion states the selector can return. Each carries its animation clip, a debounce
 * group, a speed tier and a basic-move flag that callers query.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.state.content.Anims;

import net.minecraft.resources.Identifier;

public enum LocomotionState {

    /**
     * The only constant in the GROUND_SPEED group, with tier 0; every other constant gets
     * Group.NONE and tier -1.
     */
    GROUND_MOVE(Anims.IDLE, Group.GROUND_SPEED, 0, true),
    SNEAK_IDLE(Anims.SNEAK_IDLE),
    SNEAK_WALK(Anims.SNEAK_WALK),
    JUMP_FIRST(Anims.JUMP_FIRST),
    JUMP_SECOND(Anims.JUMP_SECOND),
    JUMP_SLOW_FIRST(Anims.JUMP_SLOW_FIRST),
    JUMP_SLOW_SECOND(Anims.JUMP_SLOW_SECOND),
    FALL_FIRST(Anims.FALL_FIRST),
    FALL_SECOND(Anims.FALL_SECOND),
    FALLING_LONG(Anims.FALLING),
    SLOW_FALLING(Anims.SLOW_FALLING),
    BOUNCE_JUMP(Anims.BOUNCE_JUMP),
    BOUNCE_FALL(Anims.BOUNCE_FALL),
    SPRINT_STOP(Anims.SPRINT_STOP),
    /**
     * These four and GROUND_MOVE are the only constants with basicMove set.
     */
    WATER_MOVE(Anims.SWIM_IDLE, true),
    CLIMB_MOVE(Anims.CLIMB_IDLE, true),
    ELYTRA_MOVE(Anims.GLIDE, true),
    RIDE_MOVE(Anims.IDLE, true),
    CRAWL(Anims.CRAWL),
    CRAWL_IDLE(Anims.CRAWL_IDLE),
    WALK_BACK(Anims.WALK_BACK),
    STEP_DOWN_LEFT(Anims.STEP_DOWN_LEFT),
    STEP_DOWN_RIGHT(Anims.STEP_DOWN_RIGHT);

    private final Identifier animId;
    private final Group group;
    private final int speedTier;
    private final boolean basicMove;

    public enum Group { NONE, GROUND_SPEED }

    /**
     * Shorthand constructors fill Group.NONE, tier -1 and basicMove false where not given.
     */
    LocomotionState(Identifier animId) { this(animId, Group.NONE, -1, false); }
    LocomotionState(Identifier animId, boolean basicMove) { this(animId, Group.NONE, -1, basicMove); }
    LocomotionState(Identifier animId, Group group) { this(animId, group, -1, false); }
    LocomotionState(Identifier animId, Group group, int speedTier, boolean basicMove) {
        this.animId = animId;
        this.group = group;
        this.speedTier = speedTier;
        this.basicMove = basicMove;
    }

    public Identifier animId() { return animId; }

    public boolean isBasicMove() { return basicMove; }

    public Group group() { return group; }
    public int speedTier() { return speedTier; }

    /**
     * NONE never debounces, so with these constants only GROUND_MOVE debounces, and only with
     * itself.
     */
    public boolean debouncesWith(LocomotionState other) {
        return other != null && group == other.group && group != Group.NONE;
    }

    /**
     * Requires a strictly higher tier in the same group. With GROUND_MOVE the only grouped
     * constant, this is false for every current pair, since 0 > 0 fails.
     */
    public boolean isSpeedUpFrom(LocomotionState other) {
        return other != null && group == other.group && group != Group.NONE
                && speedTier > other.speedTier;
    }
}
