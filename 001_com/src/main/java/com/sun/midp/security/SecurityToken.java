/*
 * Holds two fixed levels, one for permission 0 and one shared by every other permission number,
 * and answers level queries and allow checks from them. The fields are final, so a token's answers
 * never change after construction.
 */
package com.sun.midp.security;

/**
 * Carries the permissions of its holder. Permission 0 is the runtime-internal one; every other
 * number is an API permission. The runtime keeps a token with all permissions for its own
 * classes; a MIDlet suite gets one made from its security domain.
 */
public final class SecurityToken {

    /** The permission is refused. */
    public static final int NEVER = 0;

    /** The permission is given once the user agrees. */
    public static final int USER = 1;

    /** The permission is given. */
    public static final int ALLOWED = 2;

    private final int internalLevel;
    private final int apiLevel;

    /**
     * @param internalLevel level of permission 0
     * @param apiLevel level of every other permission
     */
    public SecurityToken(int internalLevel, int apiLevel) {
        this.internalLevel = internalLevel;
        this.apiLevel = apiLevel;
    }

    public int getPermissionLevel(int permission) {
        return (permission == 0) ? internalLevel : apiLevel;
    }

    /**
     * @exception SecurityException unless the permission is given without asking
     */
    public void checkIfPermissionAllowed(int permission) {
        // Any level other than ALLOWED fails, including USER, so a permission that needs the
        // user's agreement is refused here rather than asked for.
        if (getPermissionLevel(permission) != ALLOWED) {
            throw new SecurityException("Permission " + permission + " not allowed");
        }
    }
}
