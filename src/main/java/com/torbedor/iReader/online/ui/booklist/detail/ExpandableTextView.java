package com.torbedor.iReader.online.ui.booklist.detail;



public class ExpandableTextView extends android.widget.TextView {
}
