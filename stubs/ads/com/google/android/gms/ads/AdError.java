// Stand-in for the ad SDK, which no registry here serves: the members the app calls, nothing fetched or shown.
package com.google.android.gms.ads;

public class AdError {
	/**
	 * Fixed at 0 and empty here; the SDK's AdError carries the code and message it was given.
	 */
	private int code;
	private String message = "";

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
