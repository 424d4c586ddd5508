package com.torbedor.iReader.online.ui.booklist;



public class BookListChannelLayout extends android.widget.LinearLayout {
}
