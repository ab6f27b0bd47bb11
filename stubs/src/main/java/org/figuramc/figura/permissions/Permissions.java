// Stand-in for Figura's org.figuramc.figura.permissions.Permissions (not the real one): the permission kinds reached.
package org.figuramc.figura.permissions;

public enum Permissions {
    VANILLA_MODEL_EDIT
}
