/*
 * Type and subtype byte codes for messages the client sends; CLIENT fills the type byte and the
 * rest fill the subtype byte.
 */
package app.protocol;

public class ClientMessageType {

    public final static byte CLIENT = 1;
    
    public final static byte HEARTBEAT = 0;
    public final static byte AUTH_USER = 1;
    public final static byte MESSAGE_ACK = 2;
    public final static byte GET_TAG_LIST = 3;
    public final static byte SAVE_ALIAS = 5;
    
    public final static byte HTTP_PROXY_REQUEST  = 4;
       
    
}
