/*
 * Mutable static holders shared across the SDK. BASE must be set before any path is built from it,
 * and SERVICE is filled with String.format.
 */
package com.evtatix.inesdk.utils;

/**
 * Paths and names the SDK shares between the controller and the service.
 */
public class Constants {

    public static class Path {
        /** The app's data directory with a trailing "/": helpers, their configs, the protect socket. */
        public static String BASE = "";
    }

    public static class Action {
        /**
         * Action that binds the service's own binder; a format taking the package name, e.g.
         * "cc.dorledex.major1.inesdk.SERVICE".
         */
        public static String SERVICE = "%s.inesdk.SERVICE";
    }
}
