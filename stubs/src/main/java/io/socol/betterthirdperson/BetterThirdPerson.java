// Stand-in for Better Third Person's io.socol.betterthirdperson.BetterThirdPerson (not the real one): gives its camera manager.
package io.socol.betterthirdperson;

public final class BetterThirdPerson {
    private static final CameraManager CAMERA_MANAGER = new CameraManager();

    public static CameraManager getCameraManager() {
        return CAMERA_MANAGER;
    }
}
