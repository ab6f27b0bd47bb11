// Stand-in for Better Third Person's camera manager (not the real one): whether its custom camera is on.
package io.socol.betterthirdperson;

public class CameraManager {
    /** True while the custom third-person camera is on; a session or test sets it. */
    public boolean customCamera;

    public boolean hasCustomCamera() {
        return customCamera;
    }
}
