/*
 * Exports a title and text as a Youdao note from an Activity. exportNote uses a stored valid token
 * directly; otherwise it runs OAuth authorization, saves the new token and then exports. An
 * authorization failure reported by the API triggers one re-authorization per exportNote call,
 * tracked by retried. Other failures, and a second authorization failure, show a failure toast.
 */
package app.youdao;

import android.app.Activity;
import android.os.Bundle;

import com.vellelor.xincao.midu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorManager;

import oauth.OAuthAuthorizer;
import oauth.OAuthCallback;
import oauth.OAuthToken;
import oauth.TokenStore;

public class YoudaoNoteExporter {

	private Activity activity;
	private String title;
	private String content;
	/**
	 * Static and loaded from ThirdAuthorManager only while any of them is null, so later instances
	 * reuse the first activity's values.
	 */
	private static String clientId, clientSecret, redirectUri;

	private boolean retried; //标记授权过一次，失败就不再重试

	public YoudaoNoteExporter(Activity a) {
		if (a == null) {
			throw new IllegalArgumentException("Youdao note exporter <init> params error");
		}
		activity = a;
		if(clientId==null || clientSecret==null || redirectUri==null) {
			clientId = ThirdAuthorManager.getClientID(a, "youdao");
			clientSecret = ThirdAuthorManager.getClientSecret(a, "youdao");
			redirectUri = ThirdAuthorManager.getClientRedirect(a, "youdao");
		}
	}

	public void exportNote(String title, String text) throws IllegalArgumentException {
		// Reset on every export, so each call gets its own single retry.
		retried = false;
		if (title == null || text == null) {
			throw new IllegalArgumentException("Youdao note Exporter title or content is null");
		}
		this.title = title;
		this.content = text;
		OAuthToken token = TokenStore.readAccessToken(activity, "youdao");
		if (token != null && token.isValid()) {
			exportWithToken(token, clientId, this.title, this.content);
		} else {
			startAuthorize();
		}
	}

	private IYoudaoApiListener apiListener = new IYoudaoApiListener() {
		@Override
		public void onSuccess(Bundle result) {
			APP.showToast(R.string.export_succ);
		}

		@Override
		public void onFail(boolean authorFail) {
			// After one retry a further authorization failure falls through to the failure toast
			// instead of looping.
			if (authorFail && !retried) {
				//authorization failed, retry
				startAuthorize();
				retried = true;
			} else {
				APP.showToast(R.string.export_fail);
			}
		}

	};

	private void startAuthorize() {
		// Authorization always starts on the activity's UI thread, whichever thread called
		// startAuthorize.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				OAuthAuthorizer authorizer = YoudaoAuthor.getInstance(clientId, clientSecret, redirectUri);
				authorizer.authorize(activity, new OAuthCallback() {
					@Override
					public void onError() {
						APP.showToast(R.string.youdao_author_error);
					}

					@Override
					public void onComplete(Bundle bundle) {
						OAuthToken t = null;
						if (bundle != null) {
							t = OAuthToken.fromBundle(bundle);
						}
						// Exports the current title and content fields, so an exportNote call made
						// before authorization completes changes what gets sent.
						if (t != null && t.isValid()) {
							//save token
							TokenStore.keepAccessToken(activity, "youdao", t);
							//Start export with token
							exportWithToken(t, clientId, title, content);
						} else {
							APP.showToast(R.string.youdao_author_error);
						}
					}

					// Cancelling ends the export with no toast.
					@Override
					public void onCancel() {

					}
				});
			}
		});
	}

	private void exportWithToken(OAuthToken token, String clientid, String title, String content) {
		APP.showToast(R.string.export_start);
		// A fresh YoudaoApi is built for each export, and every note gets the same fixed source
		// link and author name.
		YoudaoApi api = new YoudaoApi(token, clientid);
		api.setIYoudaoApiListener(apiListener);
		api.createNote("http://qr.bookapp.example/c4j83", "书舟", title, content);
	}





}
