// Stand-in for LeaWind third person's com.github.leawind.thirdperson.ThirdPerson (not the real one): whether the mod is usable.
package com.github.leawind.thirdperson;

public final class ThirdPerson {
    /** True when the mod is set up and usable; a session or test sets it. */
    public static boolean available;

    public static boolean isAvailable() {
        return available;
    }
}
