/*
 * Identifies an outgoing message by name, type byte and subtype byte.
 */
package app.protocol;

public interface OutgoingCommand{
    String name();
    byte type();
    byte subType();
}
