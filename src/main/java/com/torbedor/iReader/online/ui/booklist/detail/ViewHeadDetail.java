package com.torbedor.iReader.online.ui.booklist.detail;



public class ViewHeadDetail extends android.widget.ImageView {
}
