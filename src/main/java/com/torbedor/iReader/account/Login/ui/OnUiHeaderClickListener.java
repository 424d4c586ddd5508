package com.torbedor.iReader.account.Login.ui;

/**
 * Clicks on a screen header's buttons.
 */
public interface OnUiHeaderClickListener {

    enum Position {
        left, right
    }

    void onClick(Position position);
}
