package com.torbedor.iReader.ui.activity;

import com.torbedor.iReader.online.ui.ActivityWeb;

/**
 * The detail page of a subscribed audio column, opened from the play entry: an online page in
 * its own window at the bundle's "url".
 */
public class SubscribeDetailActivity extends ActivityWeb {
}
