package com.torbedor.iReader.Plug.Search;

/**
 * Passed with a book the search plugin asks the app to open, so it can drop the book from its
 * results when the app finds the book's file gone.
 */
public interface ClearInvalidBookListener {
}
