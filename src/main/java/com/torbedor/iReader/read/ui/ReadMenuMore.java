package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.read.Book.AbstractBook;

public class ReadMenuMore {

    public ReadMenuMore(AbstractBook book) {
    }
}
