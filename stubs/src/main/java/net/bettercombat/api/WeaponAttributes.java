// Stand-in for Better Combat's net.bettercombat.api.WeaponAttributes (not the real one): a weapon's hold data.
package net.bettercombat.api;

public class WeaponAttributes {
    private final boolean twoHanded;
    private final String pose;

    /** {@code pose}: id of the hold pose, null or blank for none. */
    public WeaponAttributes(boolean twoHanded, String pose) {
        this.twoHanded = twoHanded;
        this.pose = pose;
    }

    public boolean isTwoHanded() {
        return twoHanded;
    }

    public String pose() {
        return pose;
    }
}
