/*
 * Callback receiving a magazine load: one periodical, a list, next page and last-page flag.
 */
package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

public interface MagicLoadCallback {
	public void onCallBack(String magazineId, int flag, MagicPeriodical period,
			ArrayList<MagicPeriodical> list, boolean loadLocal, String nextPage, boolean isLast);
}
