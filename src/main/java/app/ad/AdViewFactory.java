/*
 * Builds the AdView for a position flag from the ad that AdManager returns for that flag.
 */
package app.ad;

import android.app.Activity;
import android.view.ViewGroup;

import admodel.Ad;
import admodel.AdPlacementItem;

import adview.PlacementAdView;

import com.torbedor.ad.AdManager;

public class AdViewFactory {
	public static AdView createAdViewByPosition(Activity ac,
			String posFlag, ViewGroup group) {
		AdView adView = null;
		AdPlacementItem placementAd = AdManager.getInstance().getAdByPosition(posFlag);
		if (placementAd != null) {
			Ad ad = placementAd.getAd();
			int platformId = ad.getPlatform().getPlatformId();
			// Only platform id 0 is handled; any other platform, or no ad for the flag, yields
			// null.
			switch (platformId) {
			case 0:
				adView = createPositionView(ac, posFlag, group, placementAd);
				break;
			default:
				break;
			}
		}
		return adView;
	}
	
	private static AdView createPositionView(Activity ac,
			String posFlag, ViewGroup group, AdPlacementItem placementAd) {
		// Within platform 0, only flag "6" gets a PlacementAdView; other flags return null.
		if(posFlag.equals("6")) {
			return new PlacementAdView(ac, posFlag, group, placementAd);
		}
		return null;
	}
}
