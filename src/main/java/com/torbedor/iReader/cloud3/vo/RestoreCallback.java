package com.torbedor.iReader.cloud3.vo;

import java.util.ArrayList;

/**
 * Result of a cloud restore, delete or list request: the parsed items on success, an error code
 * otherwise.
 */
public interface RestoreCallback {

	void onFinish(ArrayList list);

	void onError(int errorCode);
}
