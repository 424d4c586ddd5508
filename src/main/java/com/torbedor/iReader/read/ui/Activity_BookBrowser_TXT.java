package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.app.ui.ActivityBase;

public class Activity_BookBrowser_TXT extends ActivityBase {
}
