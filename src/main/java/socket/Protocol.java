/*
 * String markers for a socket exchange: opening and closing tags that frame a SOAP payload, and
 * keywords for entering and for each side's exit.
 */
package socket;

public class Protocol {

    public static final String SOAP_BEGIN = "<SOAP-BEGIN>";
    public static final String SOAP_END = "</SOAP-END>";
    public static final String ENTER = "enter";
    public static final String CLIENT_EXIT = "client_exit";
    public static final String SERVER_EXIT = "server_exit";
    public static final String ACE_CLIENT_EXIT = "ace_client_exit";
    public static final String ACE_SERVER_EXIT = "ace_server_exit";
}
