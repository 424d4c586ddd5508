package com.torbedor.iReader.ui.activity;

import com.torbedor.iReader.online.ui.ActivityOnlineBase;

/**
 * A page of the app or of a plug-in in its own window, for when it can't be laid over the
 * current activity: the page comes from the extras' "url", as UrlRouter finds it.
 */
public class ActivityContainer extends ActivityOnlineBase {
}
