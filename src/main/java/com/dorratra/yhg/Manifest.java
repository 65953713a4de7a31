/*
 * Holds the app's push-message permission name as a string constant.
 */
package com.dorratra.yhg;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.dorratra.yhg.permission.JPUSH_MESSAGE";
    }
}
