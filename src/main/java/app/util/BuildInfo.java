/*
 * Builds the version label, adding a suffix when AppSettings reports a donation, and tells whether
 * Build.MANUFACTURER contains "samsung" in any case.
 */
package app.util;

import android.os.Build;

import app.flasher.AppSettings;

public abstract class BuildInfo
{
	public static String getVersionName()
	{
		String s = "2.5.0" + " GP";
		if (AppSettings.getDonated())
			s += "D";
			
		return s;
	}
	
	public static boolean isSamsung()
	{
		final String m = Build.MANUFACTURER;
		if (m != null)
			return m.toLowerCase().contains("samsung");	
		
		return false;
	}
}
