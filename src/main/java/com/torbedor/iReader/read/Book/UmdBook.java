package com.torbedor.iReader.read.Book;

/**
 * A UMD book, laid out by the engine like the other local books; only its default type, 2,
 * differs.
 */
public class UmdBook extends BaseLocalBook {

	protected UmdBook(String file) {
		super(file);
	}

	@Override
	public int getDefaultBookType() {
		return 2;
	}
}
