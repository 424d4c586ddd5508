/*
 * Keeps one long-lived push socket to a server and speaks a length-prefixed binary protocol over
 * it. `connect` gets a device id over HTTP if none is stored and persists it, asks for a route,
 * and opens the socket. It then runs the handshake: read meta, send auth, drain offline messages
 * until the online marker. `read` and `write` frame every packet; `send` and `ack` queue writes
 * onto the handler passed to `connect`. The device id is loaded once when the singleton is built
 * and saved again whenever it changes.
 */
package com.torbedor.nocket.core;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.protocol.InboundMessage;
import app.protocol.InboundMessages;
import app.protocol.OutboundMessage;
import app.protocol.OutboundMessages;
import app.protocol.PacketFactory;
import net.http.HttpRequest;
import push.nocket.MessageInfo;
import push.nocket.MessageIdHistory;
import push.nocket.NocketListener;
import util.Logger;

public class NocketConnection {
	private static final String HOST = "push.example";
	private static final int PORT = 8082;
	/** The push server as host:port: the system property "nocket.server", by default the service's own. */
	private static final String SERVER = System.getProperty("nocket.server", HOST + ":" + PORT);
	private static final String PRODUCT_ID = "example-push";

	private static final int AUTHORIZE_TYPE = 1;
	public static final String DEVICE_DEVICE_FILENAME = ".nocket_device";
	private static final String DEVICE_ID_KEY = "device_id";
	private static final String DEVICE_MODEL = Build.MODEL;
	private static final String TAG = NocketConnection.class.getSimpleName();
	/**
	 * Zero means no id is known; `getDeviceId` then reports an empty string and `connect` fetches
	 * a new one.
	 */
	private long deviceId;
	private SocketChannel channel;
	static {
		// Runs when the class is initialised, before any socket or HTTP lookup, so name resolution
		// prefers IPv4 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}
	private List<NocketListener> listeners = new ArrayList<NocketListener>();

	protected Handler handler = null;
	/**
	 * Set to true only at the end of a fully successful `connect`; it is false while connecting
	 * and after `disConnectServer`.
	 */
	private boolean connectServer = false;

	private NocketConnection() {
		loadDeviceId();
	}

	/**
	 * The holder class makes the singleton get built the first time `getInstance` is called, and
	 * that construction reads the stored device id.
	 */
	private static class ConnectionHolder {
		private static NocketConnection INSTANCE = new NocketConnection();
	}

	public static NocketConnection getInstance() {
		return ConnectionHolder.INSTANCE;
	}

	public void addListener(NocketListener listener) {
		listeners.add(listener);
	}

	/**
	 * The handler must be stored first, because the acks sent while draining offline messages are
	 * posted to it. Any failure in any step surfaces as a `NocketException`, with `connectServer`
	 * left false.
	 */
	public void connect(Handler socketHandler) {
		this.handler = socketHandler;
		try {
			connectServer = false;
			// When the server's reply has no `device_id`, `optLong` gives 0, so 0 is saved and
			// `setCid` receives "" and uploads nothing.
			if (deviceId == 0) {
				deviceId = fetchDeviceId();
				// 如果从服务端获取到device_id，则持久化到本地。
				saveDeviceInfo();
				PushController.getInstance().setCid(getDeviceId());
			}
			// The route is expected as "host:port". A value without a colon makes `addr[1]` throw,
			// and the catch below turns that into a `NocketException`.
			String[] addr = fetchRoute().split(":");
			channel = SocketChannel.open(new InetSocketAddress(addr[0],
					Integer.parseInt(addr[1])));
			// The order follows the server's handshake: meta must be the first packet, then auth
			// is sent, then offline messages arrive up to the online marker.
			readMeta();
			authorize();
			readOfflineMessages();
			connectServer = true;
		} catch (Throwable e) {
			throw new NocketException("connect to comet error " + e);
		}
	}

	/**
	 * 获取存放device_id文件的缓存目录路径
	 */
	private String getCacheDirPath(Context context) {
		// Uses the app's internal cache only when external storage is both unmounted and
		// removable. Otherwise it uses the external cache directory, and if that call throws, it
		// builds "<root>/Android/data/<package>/cache" under the external storage root, or under
		// "/sdcard" if the root can't be read. The directory is created if missing.
		File cacheDir = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable()) { // 判断sd卡是否挂载
			cacheDir = context.getCacheDir(); // 获取应用内部缓存目录
		} else {
			String sdcardCacheDir = "/sdcard";
			try {
				cacheDir = context.getExternalCacheDir();
			} catch (Throwable e) {
				try {
					sdcardCacheDir = Environment.getExternalStorageDirectory()
							.toString();
				} catch (Throwable e1) {
					Logger.e(TAG, e1);
				}
				// 获取到cache的目录
				cacheDir = new File(sdcardCacheDir + "/Android/data/"
						+ context.getPackageName() + "/cache");
			}
		}
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return cacheDir.getAbsolutePath();
	}

	/**
	 * Tries three stores in order: the cache-dir file, then the host-supplied path, then the
	 * preference value. It returns the first non-empty result, or "" if none has one.
	 */
	private String readDeviceInfo() {
		String path = getCacheDirPath(NocketDelegate.getInstance().getContext());
		path = path + File.separator + DEVICE_DEVICE_FILENAME;
		String deviceId = readFile(path);
		if (TextUtils.isEmpty(deviceId)) {
			path = getDeviceIdPath();
			deviceId = readFile(path);
			if (TextUtils.isEmpty(deviceId)) {
				deviceId = DataPrefs.getInstance()
						.getStringValue("key_nocket_socket_token", "");
			}
		}
		return deviceId;
	}

	/**
	 * Lines are joined with no separator. A missing or unreadable file yields "".
	 */
	private String readFile(String filePath) {
		String fileContent = "";
		File file = new File(filePath);
		if (file.exists()) {
			FileReader fr = null;
			BufferedReader br = null;
			try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String line = null;
				while ((line = br.readLine()) != null) {
					fileContent += line;
				}

			} catch (Exception e) {
				Logger.e(TAG, e);
			} finally {
				if (fr != null) {
					try {
						fr.close();
					} catch (Throwable e) {
						Logger.e(TAG, e);
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (Throwable e) {
						Logger.e(TAG, e);
					}
				}
			}
		}
		return fileContent;
	}

	/**
	 * Writes the same JSON, such as {"device_id":42}, to the preference, the cache-dir file and
	 * the host path, so `readDeviceInfo` can recover it from any one of them. Failures are only
	 * logged.
	 */
	private void saveDeviceInfo() {
		try {
			JSONObject js = new JSONObject();
			js.put(DEVICE_ID_KEY, deviceId);
			DataPrefs.getInstance().setStringValue("key_nocket_socket_token",
					js.toString());
			String filePath = getCacheDirPath(
					NocketDelegate.getInstance().getContext());
			filePath = filePath + File.separator + DEVICE_DEVICE_FILENAME;
			writeFile(filePath, js.toString());
			filePath = getDeviceIdPath();
			writeFile(filePath, js.toString());
		} catch (Exception e) {
			if (e != null) {
				Logger.e(TAG, e);
			}
		}
	}

	public static String getDeviceIdPath() {
		return NocketDelegate.getInstance().getDeviceIdPath();
	}

	/**
	 * `FileWriter` without append replaces any previous content of the file.
	 */
	private void writeFile(String filePath, String content) {
		BufferedWriter bufferedWriter = null;
		try {
			File file = new File(filePath);
			bufferedWriter = new BufferedWriter(new FileWriter(file));
			bufferedWriter.write(content);
			bufferedWriter.flush();
		} catch (Exception e) {
			Logger.e(TAG, e);
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (Exception e) {
					Logger.e(TAG, e);
				}
			}
		}
	}

	public String getDeviceId() {
		return deviceId > 0 ? String.valueOf(deviceId) : "";
	}

	/**
	 * Parse errors are logged and leave `deviceId` at 0, which makes the next `connect` fetch a
	 * fresh id.
	 */
	private void loadDeviceId() {
		try {
			String deviceIdData = readDeviceInfo();
			if (!TextUtils.isEmpty(deviceIdData)) {
				JSONObject body = new JSONObject(deviceIdData);
				deviceId = body.optLong(DEVICE_ID_KEY);
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

	public void disConnectServer() {
		connectServer = false;
		close();
	}

	public boolean isConnectServer() {
		return connectServer;
	}

	/**
	 * 长连接授权连接输入deviceId，outputs(静态的授权类型，产品ID，设备model，版本号以及渠道号)
	 */
	private void authorize() {
		Logger.i("authorize deviceId:" + deviceId);
		// Auth carries the fixed type and product id, the current device id, the host's channel
		// and version ids, and the build model.
		OutboundMessage output = new OutboundMessages.Auth(AUTHORIZE_TYPE, PRODUCT_ID,
				deviceId, NocketDelegate.getInstance().getChannelId(),
				NocketDelegate.getInstance().getVersionId(), DEVICE_MODEL);
		write(output);
	}

	/**
	 * 读取心跳包发送间隔时间
	 */
	private void readMeta() {
		// The first packet after connecting must be sub type 2. Anything else, or no packet,
		// aborts `connect`.
		InboundMessage input = read();
		if (input == null || input.subType() != 2) {
			throw new NocketException("read meta error");
		}
		InboundMessages.Meta metaInput = (InboundMessages.Meta) input;
		Logger.i("readMeta:" + metaInput.getHeartbeatPeriod());
		DataPrefs.getInstance().setCacheLongValue(
				"key_nocket_heart_beat_period", metaInput.getHeartbeatPeriod(),
				180L);
	}

	/**
	 * 读取离线消息
	 */
	private void readOfflineMessages() {
		Logger.i("readOffline:");
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		// Reads until sub type 4. Sub type 3 messages are collected; an error with code 1 aborts.
		// Other errors and other sub types are read past.
		for (;;) {
			InboundMessage input = read();
			if (input == null) {
				continue;
			}
			if (input.subType() == 1) {
				InboundMessages.Error errInput = (InboundMessages.Error) input;
				if (errInput.getCode() == 1) { // 当device_id不合法时清除，下次连接时重新申请device_id
					clearDeviceId();
					throw new NocketException("device id illegal");
				}
			}
			if (input.subType() == 3) {
				InboundMessages.Message messageInput = (InboundMessages.Message) input;
				messages.add(messageInput.getMessage());
			}
			if (input.subType() == 4) {
				// Every collected message is acked, including ones already seen. Only those that
				// `MessageIdHistory` accepts as new are handed to listeners.
				if (!messages.isEmpty()) {
					sendAckMessages(messages);
					List<MessageInfo> offlines = new ArrayList<MessageInfo>();
					for (MessageInfo message : messages) {
						// 只保留成功加入历史记录的消息
						if (MessageIdHistory.getInstance().add(message)) {
							offlines.add(message);
						}
					}
					if (!offlines.isEmpty()) {
						for (NocketListener listener : listeners) {
							listener.onOfflineMessages(offlines);
						}
					}
				}
				// Listeners hear `onUserOnline` even when no offline messages arrived.
				for (NocketListener listener : listeners) {
					listener.onUserOnline();
				}
				break;
			}
		}
	}

	/**
	 * Saving 0 persists {"device_id":0}, which loads back as 0, so the next `connect` requests a
	 * new id.
	 */
	public void clearDeviceId() {
		deviceId = 0;
		saveDeviceInfo();
	}

	public void ack(MessageInfo message) {
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		messages.add(message);
		sendAckMessages(messages);
	}

	private void sendAckMessages(List<MessageInfo> messages) {
		// Splits the messages into three parallel arrays with matching indexes, for example two
		// messages give jobIds[2], messageIds[2] and tags[2].
		long[] jobIds = new long[messages.size()];
		long[] messageIds = new long[messages.size()];
		String[] tags = new String[messages.size()];
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo message = messages.get(i);
			jobIds[i] = message.getJobId();
			messageIds[i] = message.getId();
			tags[i] = message.getTag();
		}
		OutboundMessage output = new OutboundMessages.MessageAck(PRODUCT_ID,
				messages.size(), jobIds, messageIds, tags);
		send(output);
	}

	public void send(final OutboundMessage output) {
		// Runs the write on the handler's thread. `connect` must have set the handler first. A
		// write failure is reported by posting `onSendDataPkgError` to that same handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					write(output);
				} catch (Exception e) {
					Logger.e(TAG, e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							SocketThreadManager.getInstance().onSendDataPkgError();
						}
					});
				}

			}
		});
	}

	private String buildUrl(String path) {
		// Puts the path after the host:port taken from `SERVER`, over plain HTTP.
		return String.format("http://%s%s", SERVER, path);
	}

	private long fetchDeviceId() {
		JSONObject jObj = HttpRequest.get(buildUrl("/api/id/device")).start();
		return jObj.optLong("device_id");
	}

	private String fetchRoute() {
		JSONObject jObj = HttpRequest.get(buildUrl("/api/route/hash"))
				.param("did", getDeviceId()).param("pid", PRODUCT_ID).start();
		Logger.i("getRoute:" + jObj);
		// A reply whose "ok" is false or missing stops `connect`, and the server's "reason" goes
		// into the message.
		if (!jObj.optBoolean("ok")) {
			throw new NocketException(String.format("get route error: %s",
					jObj.optString("reason")));
		}
		return jObj.optString("addr");
	}

	public boolean isConnect() {
		return channel != null && channel.isConnected();
	}

	public InboundMessage read() {
		// read the length, 2 bytes
		ByteBuffer buffer = ByteBuffer.allocate(2);
		try {
			while (buffer.position() < 2) {
				if (channel.read(buffer) < 0) {
					throw new NocketException("socket closed when reading");
				}
			}
		} catch (Throwable e) {
			throw new NocketException("read socket error");
		}
		try {
			buffer.flip();
			// The masking turns the signed short into 0..65535; for example bytes 0xFF 0xFE give
			// 65534, not -2. The value counts the type and sub-type bytes plus the body.
			int pktBodyLength = buffer.getShort() & 0xffff;
			// read the body
			buffer = ByteBuffer.allocate(pktBodyLength);
			while (buffer.position() < pktBodyLength) {
				if (channel.read(buffer) < 0) {
					throw new NocketException("socket closed when reading");
				}
			}
			buffer.flip();
			// The factory may return null, and callers skip such packets.
			InboundMessage input = PacketFactory.build(buffer);
			if (input != null) {
				input.readImpl();
			}
			return input;
		} catch (Throwable e) {
			throw new NocketException("read socket error");
		}
	}

	/**
	 * packet body length: 2 bytes, packet type: 1 byte, sub type: 1 byte, packet body
	 */
	public void write(OutboundMessage output) {
		if (!isConnect()) {
			throw new NocketException("socket is not connected when write");
		}
		// 64 KiB holds the 2-byte length plus every length that field can express.
		ByteBuffer buffer = ByteBuffer.allocate(0x10000);
		// Reserves the length slot. It is filled in once the body is written: for a 10-byte body
		// the position ends at 14, so 12 is stored.
		buffer.putShort((short) 0);
		buffer.put(output.type());
		buffer.put(output.subType());
		output.setOut(buffer);
		output.writeImpl();
		// calculate the body length and put it to the buffer
		buffer.putShort(0, (short) (buffer.position() - 2));
		buffer.flip();

		try {
			channel.write(buffer);
			Logger.e("write success " + NocketConnection.this + " getName:"
					+ Thread.currentThread().getName() + " id:"
					+ Thread.currentThread().getId());
		} catch (IOException e) {
			throw new NocketException("write socket error");
		}
	}

	public void close() {
		try {
			// The message id history is saved even when the channel was never opened.
			if (channel != null && channel.isOpen()) {
				channel.close();
			}
			MessageIdHistory.getInstance().save();
		} catch (Throwable e) {
			Logger.e(TAG, e);
		}
	}
}
