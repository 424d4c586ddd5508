/*
 * Runs the socket's receive loop on its own thread once the handshake is done. It dispatches
 * realtime messages, tag lists and proxied HTTP responses. Listener callbacks, acks and response
 * callbacks are posted to the write thread's handler, so they run there. Any read failure ends the
 * loop and tells the thread manager, also via that handler.
 */
package com.torbedor.nocket.core;

import android.os.Handler;

import push.nocket.SafeNocketListener;
import push.nocket.MessageInfo;
import push.nocket.NocketListener;
import net.http.HttpResponse;
import net.http.ModuleRequest;
import net.http.ResponseCallback;
import app.protocol.InboundMessage;
import app.protocol.InboundMessages;
import push.nocket.MessageIdHistory;
import util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineReadThread extends SocketThread {

	private static final String TAG = OnlineReadThread.class.getSimpleName();
	// 消息监听集合
	private List<NocketListener> listeners = new ArrayList<NocketListener>();
	/**
	 * Pending proxied requests and their callbacks, keyed by request id. These are concurrent maps
	 * because this thread removes entries from them.
	 */
	private Map<Long, ModuleRequest> requestsById = new ConcurrentHashMap<Long, ModuleRequest>();
	private Map<Long, ResponseCallback> responseListenersById = new ConcurrentHashMap<Long, ResponseCallback>();
	private NocketConnection connection;
	// 写线程WriteThread的handler
	private Handler handler2 = null;

	public OnlineReadThread(String threadName) {
		super(threadName);
		connection = NocketConnection.getInstance();
	}

	@Override
	public void doSocketRun() {
		// Fetched first so the error path below can post, even if the read loop fails at once.
		handler2 = SocketThreadManager.getInstance().getWriteThread().getSocketHandler();
		try {
			initHandler();
		} catch (Throwable e) {
			Logger.e(TAG + "doSocketRun NocketException isConnect:" + connection.isConnect(), e);
			handler2.post(new Runnable() {
				@Override
				public void run() {
					SocketThreadManager.getInstance().onReadDataError();
				}
			});
		}
	}

	public void addListener(NocketListener iNocketListener) {
		// Each listener is wrapped in `SafeNocketListener` before it is stored.
		SafeNocketListener listener = new SafeNocketListener(iNocketListener);
		this.listeners.add(listener);
	}

	private void initHandler() {
		// Never returns normally; only an exception from `read` ends it. Null packets and sub
		// types other than 3, 5 and 6 are skipped.
		for (; ; ) {
			Logger.e(TAG + "onlineWait isConnect:" + connection.isConnect() + " isConnectServer:"
					+ connection.isConnectServer());
			final InboundMessage input = connection.read();
			if (input == null) {
				continue;
			}
			if (input.subType() == 3) {
				dispatchRealtimeMessage((InboundMessages.Message) input);
			} else if (input.subType() == 5) {
				dispatchTagList((InboundMessages.TagList) input);
			} else if (input.subType() == 6) {
				dispatchResponse((InboundMessages.HttpProxyResponse) input);
			}
		}
	}

	private void dispatchRealtimeMessage(final InboundMessages.Message input) {
		handler2.post(new Runnable() {
			@Override
			public void run() {
				MessageInfo message = input.getMessage();
				// The ack goes out before the duplicate check, so repeated deliveries are still
				// acknowledged but reach listeners only once.
				connection.ack(message);
				// 只保留成功加入历史记录的消息
				if (MessageIdHistory.getInstance().add(message)) {
					for (NocketListener listener : listeners) {
						listener.onRealtimeMessage(message);
					}
				}
			}
		});

	}

	private void dispatchTagList(final InboundMessages.TagList input) {
		handler2.post(new Runnable() {
			@Override
			public void run() {
				Set<String> tags = input.getTags();
				for (NocketListener listener : listeners) {
					listener.onTagList(tags);
				}
			}
		});
	}

	private void dispatchResponse(final InboundMessages.HttpProxyResponse input) {
		long reqId = input.getReqId();
		final HttpResponse response = new HttpResponse(input.getStatusCode(), input.getResult());
		// Both entries are removed, so a second response with the same id finds nothing. A
		// callback, when present, wins over storing the response on the request.
		final ModuleRequest request = requestsById.remove(reqId);
		final ResponseCallback listener = responseListenersById.remove(reqId);
		if (listener != null) {
			handler2.post(new Runnable() {
				@Override
				public void run() {
					listener.complete(request, response);
				}
			});
		} else if (request != null) {
			request.setResponse(response);
		}
	}
}
