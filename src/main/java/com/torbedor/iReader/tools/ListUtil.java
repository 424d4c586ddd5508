package com.torbedor.iReader.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ListUtil {

	/** The items of all that others lacks, in their order; others may be null. */
	public static <T> List<T> getDifferent(List<T> all, List<T> others) {
		List<T> result = new ArrayList<T>();
		if (all == null) {
			return result;
		}
		HashSet<T> set = others == null ? new HashSet<T>() : new HashSet<T>(others);
		for (T item : all) {
			if (!set.contains(item)) {
				result.add(item);
			}
		}
		return result;
	}
}
