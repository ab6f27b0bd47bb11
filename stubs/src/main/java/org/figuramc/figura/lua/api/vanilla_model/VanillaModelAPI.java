// Stand-in for Figura's org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI (not the real one): the vanilla parts a script can edit.
package org.figuramc.figura.lua.api.vanilla_model;

public class VanillaModelAPI {
    public final VanillaPart HEAD = new VanillaPart();
}
