package com.torbedor.iReader.thirdplatform.push;

import com.android.internal.util.Predicate;

/**
 * Both fields start as empty strings, never null.
 */
public class PushPayload
{
	public String key = "";
	public String yunvalue = "";

	public PushPayload()
	{
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
		if (Boolean.FALSE)
		{
			System.out.println(Predicate.class);
		}
	}

}
