package com.torbedor.iReader.online.ui.booklist.detail;



public class ViewEditText extends android.widget.EditText {
}
