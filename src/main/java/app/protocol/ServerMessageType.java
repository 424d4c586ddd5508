/*
 * Type and subtype byte codes for messages the server sends; CLIENT has the same value as
 * ClientMessageType.CLIENT.
 */
package app.protocol;

public class ServerMessageType {

    public final static byte CLIENT = 1;
    
    public final static byte ERROR = 1;
    public final static byte OK = 0;
    public final static byte HTTP_PROXY_RESPONSE  = 6;
    
    public final static byte META = 2;
    
    public final static byte MESSAGE  = 3;    
    public final static byte ONLINE = 4;
    public final static byte TAG_LIST = 5;
    
}
