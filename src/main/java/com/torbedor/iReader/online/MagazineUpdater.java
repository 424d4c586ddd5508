package com.torbedor.iReader.online;

/**
 * Fetches the recommendation package of a magazine: like a book's, by book and version only.
 */
public class MagazineUpdater extends BookUpdater {

    public MagazineUpdater(String url) {
        super(url);
    }
}
