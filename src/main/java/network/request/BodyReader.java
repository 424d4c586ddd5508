/*
 * Contract for reading body bytes into a buffer and reporting completion.
 */
package network.request;

public interface BodyReader {

	boolean isCompleted();

	int read(byte[] b);
}
