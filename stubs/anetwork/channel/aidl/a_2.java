// Stand-in for the network SDK's connection (its callers use none of its members).
package anetwork.channel.aidl;

public interface a_2 {
}
