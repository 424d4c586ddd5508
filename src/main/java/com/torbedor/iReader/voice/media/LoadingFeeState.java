/*
 * Player-state subclass carrying the LOADING_FEE constant, 5.
 */
package com.torbedor.iReader.voice.media;


public class LoadingFeeState extends PlayerState {
	public static final int LOADING_FEE = 5;
	
	public LoadingFeeState() {
	}

 
}
