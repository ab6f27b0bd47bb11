package com.seldania.smoothplayeranimations.state;

/**
 * Pure helpers for the player-animation decision logic (hand mirroring, minimum hold time,
 * crossbow detection).
 *
 * <p>No Minecraft or Fabric types leak in.
 */
public final class ActionLogic {

    private ActionLogic() {}

    /**
     * Whether the mirrored clip must be used because the action hand is the player's physical LEFT
     * arm. {@code mainArmRight} is the player's main-arm setting; {@code mainHand} is true when the
     * item is in the player's main hand.
     *
     * <p>The action arm is the main arm for a main-hand item and the opposite arm otherwise.
     */
    public static boolean mirrorForHand(boolean mainArmRight, boolean mainHand) {
        // Worked example: a right-handed player (mainArmRight true) with the item in the off hand
        // acts with the left arm, so the mirrored clip is used. A left-handed player's main-hand
        // item also gives true.
        boolean physicalRight = mainHand ? mainArmRight : !mainArmRight;
        return !physicalRight;
    }

    /**
     * Minimum ticks an "until released" action must hold for before it may be cut off: a short
     * floor for bow draws, a longer one for every other release.
     */
    public static int minimumReleaseTicks(boolean bow) {
        return bow ? 3 : 10;
    }

    /**
     * Whether a crossbow was just fired — the stack was charged on the previous tick, is now
     * uncharged, the same stack object is still in hand, and that stack is actually a crossbow.
     */
    public static boolean crossbowFired(boolean wasCharged, boolean chargedNow,
            Object previousStack, Object currentStack, boolean currentStackIsCrossbow) {
        // The stacks are compared by reference, so switching to a different stack object on the
        // same tick never counts as a shot.
        return wasCharged && !chargedNow && previousStack == currentStack && currentStackIsCrossbow;
    }
}
