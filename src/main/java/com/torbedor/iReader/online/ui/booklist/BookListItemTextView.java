package com.torbedor.iReader.online.ui.booklist;



public class BookListItemTextView extends android.view.View {
}
