// Stand-in for the network SDK's callback relay.
package anetwork.channel.entity;

public interface f_2 {
    void setSeqNo(String seqNo);
}
