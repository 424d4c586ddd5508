/*
 * Holds one generated integer resource id, for the application name string.
 */
package app.resource;

public final class AppResource {
    public static final class StringResource {
        public static final int app_name = 2131296277;
    }
}
