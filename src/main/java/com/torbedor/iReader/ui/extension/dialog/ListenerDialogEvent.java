package com.torbedor.iReader.ui.extension.dialog;

import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

/**
 * Dialog events in the form (type, currObj, param, arg): type TYPE_BUTTON with currObj true for
 * the confirm button and false for the other, or TYPE_CANCEL when the dialog closed without one;
 * param is the tag the dialog was shown with.
 */
public abstract class ListenerDialogEvent implements IDefaultFooterListener {

    public static final int TYPE_BUTTON = 1;
    public static final int TYPE_CANCEL = 2;

    @Override
    public void onEvent(int eventId, Object param) {
        if (eventId == EVENT_CANCEL) {
            onEvent(TYPE_CANCEL, Boolean.FALSE, param, 0);
        } else {
            onEvent(TYPE_BUTTON, eventId == EVENT_OK, param, 0);
        }
    }

    public abstract void onEvent(int type, Object currObj, Object param, int arg);
}
