/*
 * Pairs an ad with the placement chosen for it so that candidates can be sorted; the ordering
 * comes entirely from the placement's push-decision order.
 */
package admodel;

/**
 * 表示备选的广告
 *
 */
public class AdPlacementItem implements Comparable<AdPlacementItem> {

	private Ad ad;
	private Placement placement;

	public AdPlacementItem(Ad ad, Placement placement) {
		this.ad = ad;
		this.placement = placement;
	}

	@Override
	public int compareTo(AdPlacementItem another) {
		return placement.compareTo(another.placement);
	}
	
	public Ad getAd() {
		return ad;
	}
	
	public Placement getPlacement() {
		return placement;
	}
}
