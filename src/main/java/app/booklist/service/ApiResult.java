package app.booklist.service;

import com.android.internal.util.Predicate;

public class ApiResult {
	/**
	 * A value of -1 means no code was parsed. SC_OK is 0 and SC_ERROR is 1.
	 */
	public int mStatusCode = -1;
	public String mStatusMessage = "";

	public ApiResult() {
		// Never runs; only keeps a reference to Predicate.
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
}
