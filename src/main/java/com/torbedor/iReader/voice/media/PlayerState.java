package com.torbedor.iReader.voice.media;

/**
 * 播放器状态的基类；各状态子类给出自己的状态码（LoadingFeeState.LOADING_FEE）。
 */
public class PlayerState {
}
