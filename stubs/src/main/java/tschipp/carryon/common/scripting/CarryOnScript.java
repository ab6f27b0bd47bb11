// Stand-in for Carry On's tschipp.carryon.common.scripting.CarryOnScript (not the real one): a data-driven carry pose.
package tschipp.carryon.common.scripting;

import net.minecraft.world.phys.Vec3;

public record CarryOnScript(ScriptRender scriptRender) {

    /** Which arms show while carrying and their rotations. */
    public record ScriptRender(boolean renderLeftArm, boolean renderRightArm,
                               OptionalVec3 renderRotationLeftArm, OptionalVec3 renderRotationRightArm) {}

    /** A vector whose components may each be left unset (null). */
    public record OptionalVec3(Double x, Double y, Double z) {
        /** This vector with each unset component taken from the given fallback. */
        public Vec3 getVec(double fx, double fy, double fz) {
            return new Vec3(x != null ? x : fx, y != null ? y : fy, z != null ? z : fz);
        }
    }
}
