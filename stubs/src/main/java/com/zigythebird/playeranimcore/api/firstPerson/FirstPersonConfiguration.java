// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration (not the real one).
package com.zigythebird.playeranimcore.api.firstPerson;

/** First-person settings of an animation; the program only creates the default one. */
public class FirstPersonConfiguration {
    public FirstPersonConfiguration() {}
}
