/*
 * Identifies an incoming message by name, type byte and subtype byte.
 */
package app.protocol;

public interface Command {
    String name();
    byte type();
    byte subType();
}
