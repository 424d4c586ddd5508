package com.torbedor.iReader.cloud3.vo;

import android.view.View;

/**
 * Told when the status button of a cloud row is clicked, with that button.
 */
public interface ICloudBookStatus {

	void onEventChangeStatus(View view);
}
