/*
 * Holds column length limits and date bounds, and truncates strings to those limits, turning null
 * into an empty string.
 */
package org.talrenex.attendancemanager.core;

import java.util.Date;

public class Constants {

    public static final int SHORT_VARCHAR_LENGTH = 45;
    public static final int LONG_VARCHAR_LENGTH = 255;

	public static final Date MIN_DATE = new Date(0); 
	public static final Date MAX_DATE = new Date(6307200000000L);

    public static String shortString(String s) {
        if( s == null ) {
            return "";
        } else {
            // Cuts at 45 characters: a 50-character string keeps its first 45, while one of 45 or
            // fewer comes back unchanged.
            return (s.length() >= SHORT_VARCHAR_LENGTH) ? s.substring(0, SHORT_VARCHAR_LENGTH) : s;
        }
    }

    public static String longString(String s) {
        if( s == null ) {
            return "";
        } else {
            return (s.length() >= LONG_VARCHAR_LENGTH) ? s.substring(0, LONG_VARCHAR_LENGTH) : s;
        }
    }
}
