// Stand-in for Figura's org.figuramc.figura.lua.api.vanilla_model.VanillaPart (not the real one): one vanilla part's visibility.
package org.figuramc.figura.lua.api.vanilla_model;

public class VanillaPart {
    /** Set false when the avatar's script hides this vanilla part. */
    public boolean visible = true;

    public boolean checkVisible() {
        return visible;
    }
}
