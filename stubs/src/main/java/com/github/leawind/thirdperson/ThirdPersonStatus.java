// Stand-in for LeaWind third person's com.github.leawind.thirdperson.ThirdPersonStatus (not the real one): its third-person view state.
package com.github.leawind.thirdperson;

public final class ThirdPersonStatus {
    /** True while the mod renders the view in third person; a session or test sets it. */
    public static boolean renderingInThirdPerson;

    public static boolean isRenderingInThirdPerson() {
        return renderingInThirdPerson;
    }
}
