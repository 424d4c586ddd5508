/*
 * Supplies one shared OAuthAuthorizer that points at the Youdao authorize and access URLs.
 */
package app.youdao;

import android.text.TextUtils;

import oauth.OAuthAuthorizer;

class YoudaoAuthor extends OAuthAuthorizer {

	private static OAuthAuthorizer instance;

	private static final String AUTHORIZE_URL = "https://note.youdao.com/oauth/authorize2";
	private static final String ACCESS_URL = "https://note.youdao.com/oauth/access2";


	YoudaoAuthor() {}


	/**初始化*/
	public static OAuthAuthorizer getInstance(String clientId, String clientSecret, String redirectUrl) {
		// clientSecret is not checked, so it may be empty.
		if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUrl)) {
			throw new RuntimeException("YoudaoAuthor parameter error");
		}
		// Double-checked creation under the class lock keeps a single instance. The client
		// settings below are overwritten on every call, so the last caller's values win.
		if (instance == null) {
			synchronized (YoudaoAuthor.class) {
				if (instance == null) {
					instance = new YoudaoAuthor();
				}
			}
		}
		instance.setClientId(clientId);
		instance.setRedirectUrl(redirectUrl);
		instance.setClientSecret(clientSecret);
		return instance;
	}

	@Override
	protected String getAuthorizeUrl() {
		return AUTHORIZE_URL;
	}

	@Override
	protected String getAccessUrl() {
		return ACCESS_URL;
	}

}
