// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode (not the real one).
package com.zigythebird.playeranimcore.api.firstPerson;

/** How an animation shows in first person; the program only uses NONE. */
public enum FirstPersonMode {
    NONE
}
