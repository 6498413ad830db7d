/*
 * Exposes one custom permission name as a constant for app code.
 */
package com.evvetia.kurian.smartvolume;

public final class Manifest {
    public static final class permission {
        public static final String RESTART_RECEIVER="com.evvetia.kurian.smartvolume.permission.RESTART_RECEIVER";
    }
}
