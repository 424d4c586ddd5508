/*
 * Lets ProtocolHandler shut down or message a client or server connection.
 */
package socket;

public interface SocketWrap {

    //服务端停止接受新连接并关闭线程池，已连接的客户端不会被剔除;如果是客户端，则关闭线程池
    void shutDown();

    //发送消息
    void sendMessage(String data);
}
