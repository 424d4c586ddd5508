package com.torbedor.iReader.Platform.Share;

public class WeiboShareActivity extends android.app.Activity {
}
