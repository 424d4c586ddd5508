package com.torbedor.iReader.online;

/**
 * Callbacks of the book updaters.
 */
public interface UpdateCallbacks {

    /** Told once per update, with the book's file, whether the package arrived or not. */
    interface TaskListener {
        void onSuccess(String file);

        void onError(String file);
    }
}
