/*
 * Holds compile-time integer constants, grouped in a nested class and read by name.
 */
package app.res;

public final class R2 {
  public static final class Strings {
    public static final int app_name = 2131296277;
  }
}
