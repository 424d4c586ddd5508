package com.torbedor.iReader.online.ui.booklist;



public class BookListChannelIconView extends android.widget.ImageView {
}
