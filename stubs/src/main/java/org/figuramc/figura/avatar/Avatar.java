// Stand-in for Figura's org.figuramc.figura.avatar.Avatar (not the real one): a loaded avatar's script runtime and permissions.
package org.figuramc.figura.avatar;

import org.figuramc.figura.lua.FiguraLuaRuntime;
import org.figuramc.figura.permissions.PermissionPack;

public class Avatar {
    /** The avatar's script runtime; null for an avatar without scripts. */
    public FiguraLuaRuntime luaRuntime = new FiguraLuaRuntime();
    public PermissionPack permissions = new PermissionPack();
}
