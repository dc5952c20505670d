// Stand-in for Vitamio's native player libraries: here they are always present.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	/**
	 * Always true here; the library's version checks for its native libraries and can return
	 * false.
	 */
	public static boolean checkVitamioLibs(Activity activity) {
		return true;
	}
}
