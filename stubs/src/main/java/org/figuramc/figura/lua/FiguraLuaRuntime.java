// Stand-in for Figura's avatar script runtime (not the real one): the vanilla-model API a script edits.
package org.figuramc.figura.lua;

import org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI;

public class FiguraLuaRuntime {
    public VanillaModelAPI vanilla_model = new VanillaModelAPI();
}
