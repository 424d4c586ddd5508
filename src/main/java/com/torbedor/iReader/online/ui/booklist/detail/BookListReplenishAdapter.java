package com.torbedor.iReader.online.ui.booklist.detail;



public class BookListReplenishAdapter extends BaseBookListAdapter {
}
