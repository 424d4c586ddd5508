/*
 * Declares an empty class with no fields or methods.
 */
package monitor;

public class LogUtil {

}
