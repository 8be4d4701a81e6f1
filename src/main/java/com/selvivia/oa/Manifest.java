/*
 * Holds the custom permission name used for push message delivery.
 */
package com.selvivia.oa;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.selvivia.oa.permission.JPUSH_MESSAGE";
    }
}
