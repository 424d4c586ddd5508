package com.torbedor.iReader.online.ui;


public class ActivityOnline extends ActivityOnlineBase {
}
