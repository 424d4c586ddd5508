// Stand-in for the network SDK's HTTP cache (its callers use none of its members).
package anetwork.channel.cache;

public interface Cache {
}
