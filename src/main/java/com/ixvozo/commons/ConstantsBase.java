/*
 * Shared static constants: millisecond delays, byte-size multiples, date and time pattern strings,
 * two web link strings and a dialog tag string.
 */
package com.ixvozo.commons;

public class ConstantsBase {
	
	public static final long DELAY_10 = 10000; // 10 seconds
	public static final long DELAY_1 = 1000; // 1 second
	public static final long DELAY_1M = 60000; // 1 min
	/**
	 * Evaluated in int arithmetic and then widened to long; 60*60000 = 3,600,000 is far inside int
	 * range.
	 */
	public static final long DELAY_1H = 60*60000; // 1 hour
	
    public static final long SIZE_KB = 1024;
    public static final long SIZE_MB = SIZE_KB * 1024;
    /**
     * Built from the long SIZE_KB, so 1024*1024*1024 = 1,073,741,824 is computed as long.
     */
    public static final long SIZE_GB = SIZE_MB * 1024;

	/**
	 * Patterns are typed as CharSequence, not String; DATE1 uses the full month name, DATE2 the
	 * short one followed by a literal period.
	 */
	public static final CharSequence 	FORMAT_DATE1 = "MMMM dd, yyyy";
	public static final CharSequence 	FORMAT_DATE2 = "MMM. dd, yyyy";
	public static final CharSequence 	FORMAT_DATE3 = "dd/MM/yy kk:mm:ss";
	public static final CharSequence 	FORMAT_DATE_LOG = "MMM dd, yyyy - kk:mm";
	public static final CharSequence 	FORMAT_TIME = "kk:mm";
	
	// Terms of service and privacy links
	public static final String LINK_TERMS_OF_SERVICE  = "http://www.vendor.example/static/terms-mobile";
	public static final String LINK_PRIVACY  = "http://www.vendor.example/privacy";
    
    public static final String DIALOG_SPINNER = "dialog_spinner";
}
