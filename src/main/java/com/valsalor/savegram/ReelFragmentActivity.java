/*
 * Reuses IgtvFragmentActivity whole; the constructor only sets the two markers that class looks
 * for.
 */
package com.valsalor.savegram;

/**
 * The Reel tab: the IGTV tab's fetch and download, for links holding "/reel/" and links shared
 * with the marker "reel".
 */
public class ReelFragmentActivity extends IgtvFragmentActivity {
	
	public ReelFragmentActivity() {
		linkMarker = "/reel/";
		shareMarker = "reel";
	}
}
