/*
 * Loads native libraries through the LibraryLoader in a static field, by default
 * System.loadLibrary. A link failure is printed instead of thrown, so callers carry on without the
 * library.
 */
package com.torbedor.widget.anim.utils;

/**
 * 加载native库，失败时仅打印异常
 */
public class NativeLoader {
    private static volatile LibraryLoader loader = new SystemLibraryLoader();

    public static void loadLibrary(final String libraryName) {
        try {
            loader.loadLibrary(libraryName);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public interface LibraryLoader {
        void loadLibrary(String libraryName);
    }

    private static class SystemLibraryLoader implements LibraryLoader {

        @Override public void loadLibrary(String libraryName) {
            System.loadLibrary(libraryName);

        }
    }
}
