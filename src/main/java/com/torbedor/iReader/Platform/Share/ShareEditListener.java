package com.torbedor.iReader.Platform.Share;

/**
 * Handed to the note card by who opens it; the card keeps it and calls nothing on it.
 */
public interface ShareEditListener {
}
