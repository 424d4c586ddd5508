package com.torbedor.iReader.online.ui.booklist.detail;



public class ViewCenterDrawableTV extends android.widget.TextView {
}
