// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.enums.PlayState (not the real one).
package com.zigythebird.playeranimcore.enums;

/** What a controller's state handler answers each tick: keep playing or stop. */
public enum PlayState {
    CONTINUE, STOP
}
