/*
 * A process-wide singleton that forwards between the push core and the embedding app. Calls for
 * host data (account, context, channel, version, paths, switch) go to the registered `NocketHost`.
 * Each falls back to an empty string, -1, false or the locally set context when no host is
 * registered. Push events go to the single `NocketListener` and are dropped if none is set. Status
 * changes fan out to a list of observers that is locked on every access.
 */
package com.torbedor.nocket.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import push.nocket.MessageInfo;
import push.nocket.NocketHost;
import push.nocket.NocketListener;
import push.nocket.NocketStatusListener;

public class NocketDelegate implements NocketHost, NocketListener {
	@SuppressLint("StaticFieldLeak")
	private static NocketDelegate INSTANCE = new NocketDelegate();
	/**
	 * The single downstream receiver of push events; each callback below is a no-op until it is
	 * set.
	 */
	private NocketListener nocketListener;
	/**
	 * The app-side provider. When present it takes precedence, even for `getContext` over the
	 * context set here.
	 */
	private NocketHost fetchListener;
	private List<NocketStatusListener> statusObservers = new ArrayList<>();

	private NocketDelegate() {
	}

	public static NocketDelegate getInstance() {
		return INSTANCE;
	}

	private Context context;

	/**
	 * @param context 全局上下文
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * @param fetchDataListener 上层获取数据
	 */
	public void setFetchDataListener(NocketHost fetchDataListener) {
		fetchListener = fetchDataListener;
	}

	/**
	 * @param nocketListener Nocket数据监听
	 */
	public void setNocketListener(NocketListener nocketListener) {
		this.nocketListener = nocketListener;
	}

	public void notifyNocketStatusChange(int status) {
		// Observers are called while the list's lock is held, so add and remove wait until the
		// notification finishes.
		synchronized (statusObservers) {
			for (NocketStatusListener ob : statusObservers) {
				ob.onNocketStatusChange(status);
			}
		}
	}

	public void registerNocketStatusObserver(NocketStatusListener ob) {
		synchronized (statusObservers) {
			// Null and duplicate observers are ignored, so each one is notified at most once per
			// change.
			if (ob != null && !statusObservers.contains(ob)) {
				statusObservers.add(ob);
			}
		}
	}

	public void unregisterNocketStatusObserver(NocketStatusListener ob) {
		synchronized (statusObservers) {
			statusObservers.remove(ob);
		}
	}

	@Override public void loadAccount() {
		if (fetchListener != null) {
			fetchListener.loadAccount();
		}
	}

	/**
	 * When non-empty, this value is returned without asking the host.
	 */
	public String mUserName;

	@Override public String getUserName() {
		String userName = "";
		// Without an override, the host is asked to load the account before its user name is read.
		// With no host, the result is "".
		if (!TextUtils.isEmpty(mUserName)) {
			userName = mUserName;
		} else {
			if (fetchListener != null) {
				loadAccount();
				userName = fetchListener.getUserName();
			}
		}
		return userName;
	}

	/**
	 * A non-null value overrides the host. When both are absent, the switch is off.
	 */
	public Boolean mNocketSwitch;

	@Override public int getNetType() {
		return fetchListener != null ? fetchListener.getNetType() : -1;
	}

	@Override public Context getContext() {
		return fetchListener != null ? fetchListener.getContext() : context;
	}

	@Override public String getChannelId() {
		return fetchListener != null ? fetchListener.getChannelId() : "";
	}

	@Override public String getVersionId() {
		return fetchListener != null ? fetchListener.getVersionId() : "";
	}

	@Override public void pushRequest2S(String aid, String cid, int clientType, String userName) {
		if (fetchListener != null) {
			fetchListener.pushRequest2S(aid, cid, clientType, userName);
		}
	}

	@Override public String getTokenUrl() {
		return fetchListener != null ? fetchListener.getTokenUrl() : "";
	}

	@Override public boolean getNocketSwitch() {
		return mNocketSwitch != null ? mNocketSwitch
				: fetchListener != null && fetchListener.getNocketSwitch();
	}

	@Override public void wrapIgnoreThread(Thread thread) {
		if (fetchListener != null) {
			fetchListener.wrapIgnoreThread(thread);
		}
	}

	@Override public void showToast(String message) {
		if (fetchListener != null) {
			fetchListener.showToast(message);
		}
	}

	@Override public String getDeviceIdPath() {
		return fetchListener != null ? fetchListener.getDeviceIdPath() : "";
	}

	@Override public void onActive() {
		if (nocketListener != null) {
			nocketListener.onActive();
		}
	}

	@Override public void onOfflineMessages(List<MessageInfo> messages) {
		if (nocketListener != null) {
			nocketListener.onOfflineMessages(messages);
		}
	}

	@Override public void onRealtimeMessage(MessageInfo message2) {
		if (nocketListener != null) {
			nocketListener.onRealtimeMessage(message2);
		}
	}

	@Override public void onUserOnline() {
		if (nocketListener != null) {
			nocketListener.onUserOnline();
		}
	}

	@Override public void onTagList(Set<String> tagList) {
		if (nocketListener != null) {
			nocketListener.onTagList(tagList);
		}
	}

	@Override public void onLost() {
		if (nocketListener != null) {
			nocketListener.onLost();
		}
	}

}
