package com.torbedor.iReader.online.ui.booklist.detail;



public class ViewLoadMore extends android.widget.ListView {
}
