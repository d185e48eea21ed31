/*
 * Writes log lines to standard error, each prefixed with date, time and the instance name read
 * once from the AttendanceManager bundle.
 */
package org.talrenex.attendancemanager.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class Logger {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private static String instance = ResourceBundle.getBundle("AttendanceManager").getString("instance_name");

    /**
     * Synchronized because the shared SimpleDateFormat objects are not thread-safe.
     */
    public static synchronized void log(String m) {
        Date d = new Date();
        System.err.println(dateFormat.format(d)+" "+timeFormat.format(d)+" "+instance+" -> "+m);
    }
}
