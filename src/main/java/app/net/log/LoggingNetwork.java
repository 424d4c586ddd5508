/*
 * Gives BaseHttpRequest a NetWork to send through and a logger that forwards info and error
 * messages to LogUtil; each getLogger() call returns a new forwarding logger.
 */
package app.net.log;

import ad.LogUtil;

import com.torbedor.net.BaseHttpRequest;
import com.torbedor.net.HttpLogger;
import com.torbedor.net.NetWork;

public class LoggingNetwork extends BaseHttpRequest {
	private NetWork network;
	
	public LoggingNetwork(NetWork network) {
		super(network);
		this.network = network;
	}

	@Override
	protected HttpLogger getLogger() {
		return new HttpLogger() {
			
			@Override
			public void I(String tag, String message) {
				LogUtil.I(tag, message);
			}
			
			@Override
			public void E(String tag, String message) {
				LogUtil.E(tag, message);
			}
		};
	}

	@Override
	protected NetWork getNetwork() {
		return this.network;
	}

}
