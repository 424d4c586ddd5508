/*
 * Holds a key and a value string, both empty by default.
 */
package com.torbedor.iReader.thirdplatform.push;


public class PushPayload
{
	public String key = "";
	public String yunvalue = "";

	public PushPayload()
	{
	}

}
