package com.torbedor.iReader.voice.media;

import com.android.internal.util.Predicate;

public class LoadingFeeState extends PlayerState {
	/**
	 * NoticeBarController opens the player screen in this state.
	 */
	public static final int LOADING_FEE = 5;
	
	public LoadingFeeState() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

 
}
