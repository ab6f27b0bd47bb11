// Stand-in for Carry On's carry data (not the real one): what a player carries and the pose script in use.
package tschipp.carryon.common.carry;

import java.util.Optional;

import tschipp.carryon.common.scripting.CarryOnScript;

public class CarryOnData {
    /** What is carried; null when nothing is. */
    public CarryType type;
    /** Render width of the carried thing (1 = one block). */
    public float width = 1.0f;
    /** The pose script matching the carried thing; null for none. */
    public CarryOnScript activeScript;

    public boolean isCarrying() {
        return type != null;
    }

    public boolean isCarrying(CarryType t) {
        return type == t;
    }

    public Optional<CarryOnScript> getActiveScript() {
        return Optional.ofNullable(activeScript);
    }

    public enum CarryType { BLOCK, ENTITY }
}
