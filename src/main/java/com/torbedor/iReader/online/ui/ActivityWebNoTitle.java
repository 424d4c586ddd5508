package com.torbedor.iReader.online.ui;


public class ActivityWebNoTitle extends ActivityOnlineBase {
}
