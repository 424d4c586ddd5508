/*
 * Contract for sending a VoiceAlbumViewHolder request synchronously, asynchronously with a
 * callback Handler, or for obtaining a connection.
 */
package network.request;

import android.os.Handler;

import java.util.concurrent.Future;

public interface RequestSender {

	Logger syncSend(VoiceAlbumViewHolder request, Object context);

	Future<Logger> asyncSend(VoiceAlbumViewHolder request, Object context, Handler callbackHandler, BookShelfManager callback);

	anetwork.channel.aidl.a_2 getConnection(VoiceAlbumViewHolder request, Object context);
}
