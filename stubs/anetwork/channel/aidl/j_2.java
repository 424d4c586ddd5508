// Stand-in for the network SDK's response body stream (its callers use none of its members).
package anetwork.channel.aidl;

public interface j_2 {
}
