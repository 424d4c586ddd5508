package com.torbedor.iReader.read.Book;

import com.android.internal.util.Predicate;

/**
 * Plain local book; only its default type, 8, differs.
 */
public class Type8Book extends BaseLocalBook {
	protected Type8Book(String file) {
		super(file);
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public int getDefaultBookType() {
		return 8;
	}
}
