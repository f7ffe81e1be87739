package com.sun.media.jmcimpl;

/**
 * Loads the JNI libraries of the peers from java.library.path.
 */
public class NativeLibLoader {

    private NativeLibLoader() {
    }

    /**
     * An UnsatisfiedLinkError goes to the caller, which decides whether its peer can work
     * without the library.
     */
    public static void loadLibrary(String name) {
        // The name has no platform prefix or suffix; System.loadLibrary maps it to the platform's
        // file name.
        System.loadLibrary(name);
    }
}
