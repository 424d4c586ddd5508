package com.torbedor.iReader.online.ui;


public class ActivityReFee extends ActivityOnlineBase {
}
