package com.torbedor.iReader.ui.window;

/**
 * Changes made in a brightness window: follow the system, night mode, and the brightness (0 to 1).
 */
public interface ListenerBright {

    void onSwitchSys(boolean isSys);

    void onSwitchNight(boolean isNight);

    void onChangeBright(float bright);
}
