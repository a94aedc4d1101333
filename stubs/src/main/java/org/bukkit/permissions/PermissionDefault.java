// Stand-in: Bukkit PermissionDefault (host API stand-in for RunestoneCore; not the real server).
package org.bukkit.permissions;

import java.util.Locale;

/** Who has a permission when nothing grants or denies it. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name) {
        if (name == null) return null;
        return switch (name.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator" -> OP;
            case "notop", "!op", "notoperator" -> NOT_OP;
            default -> null;
        };
    }
}
