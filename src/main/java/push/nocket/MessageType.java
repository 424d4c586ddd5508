/*
 * Byte codes that identify the kind of a pushed message.
 */
package push.nocket;

public class MessageType {

    public static final byte PUSH = 0;

    public static final byte CHAT = 1;

    public static final byte INTERN = 2;

    public static final byte TEST = 127;

}
