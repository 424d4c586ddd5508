/*
 * Groups read-only views of a finished response (code, description, statistics) and of one indexed
 * data chunk.
 */
package network.request;

import anetwork.channel.statist.StatisticData;

public class Responses {
	public interface ResponseInfo {
		StatisticData getStatisticData();

		int getHttpCode();

		String getDesc();
	}

	public interface DataChunk {
		byte[] getBytedata();

		int getIndex();

		int getSize();

		int getTotal();

		String getDesc();
	}
}
