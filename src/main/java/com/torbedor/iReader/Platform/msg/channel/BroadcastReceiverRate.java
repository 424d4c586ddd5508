/*
 * Receives the alarm broadcast for the message action and hands control to
 * MsgChannelManager.execute, which fetches configuration and, on newer systems, re-arms the alarm.
 */
package com.torbedor.iReader.Platform.msg.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

public class BroadcastReceiverRate extends BroadcastReceiver
{
	public BroadcastReceiverRate()
	{
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LOG.I("LOG", "----onReceive-----");
		MsgChannelManager.getInstance().execute();
	}
}
