package com.norveren.business;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Regenerated from the app manifest, so edit the permission there.
         */
        public static final String JPUSH_MESSAGE="com.norveren.business.permission.JPUSH_MESSAGE";
    }
}
