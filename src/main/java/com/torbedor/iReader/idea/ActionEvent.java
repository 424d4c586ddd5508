/*
 * Wraps a Bundle payload, which setData may replace later, with an abort flag; once abortAction
 * sets the flag, isAbort stays true because nothing clears it.
 */
package com.torbedor.iReader.idea;

import android.os.Bundle;

/**
 * <p>
 * Description: 事件
 * <p>
 */

public class ActionEvent {

    private Bundle data = null;

    private boolean aborted = false;

    public ActionEvent(Bundle data) {
        this.data = data;
    }

    public boolean isAbort() {
        return aborted;
    }

    /**
     * 停止事件后续处理
     */
    public void abortAction() {
        aborted = true;
    }
    
    public void setData(Bundle data) {
        this.data = data;
    }
    
    public Bundle getData() {
        return data;
    }

}
