package com.torbedor.iReader.bookshelf.item;

/**
 * A book that a push asked to put on the shelf and that is still to be added, kept as JSON.
 */
public class AddToShelfBook {
    public String book_id;
    public String book_type;
}
