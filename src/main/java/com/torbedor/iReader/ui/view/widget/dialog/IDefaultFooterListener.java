package com.torbedor.iReader.ui.view.widget.dialog;

/**
 * Button events of a dialog footer. The event ids are the ones the dialogs send:
 * {@link #EVENT_CANCEL} when the dialog is cancelled (back key or outside touch) without a button,
 * {@link #EVENT_OK} for the right button, {@link #EVENT_LEFT} for the left one and
 * {@link #EVENT_MIDDLE} for the middle one of three.
 */
public interface IDefaultFooterListener {

    int EVENT_CANCEL = 1;
    int EVENT_OK = 11;
    int EVENT_LEFT = 12;
    int EVENT_MIDDLE = 13;

    void onEvent(int eventId, Object param);
}
