package app.ad;

/**
 * 广告view的listener
 */
public interface AdListener {
	/**
	 * AdView only stores this listener and never calls it itself.
	 */
	void onCloseAd();

	void onLoadAdSuccess();

	void onLoadAdFailed();

	/**
	 * 广告显示
	 * 
	 */
	void onShowAd(int position);

	void onClickAd(int position, String id);
}
