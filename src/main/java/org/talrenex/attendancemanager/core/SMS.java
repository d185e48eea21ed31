/*
 * Sends a text message by an HTTP GET to a gateway whose URL, credentials, country code, sender
 * and part count come from the "AttendanceManager" resource bundle. The constructor loads the
 * bundle and derives MAX_LENGTH. sendSMS builds the query string with the text as hex UTF-16 from
 * getHexString, then reads the reply. Any reply line without "ID", or any exception, makes it log
 * and return false.
 */
package org.talrenex.attendancemanager.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

public class SMS {
	private ResourceBundle rb;

	/**
	 * The longest text one send may carry: 70 characters for a single SMS (sms_max_number 1),
	 * otherwise 63 for each of the sms_max_number concatenated parts.
	 */
	public final int MAX_LENGTH;

    public SMS() {
		rb = ResourceBundle.getBundle("AttendanceManager");
		// A missing key throws MissingResourceException, and a non-numeric value throws
		// NumberFormatException, so construction fails.
		int sms_max_number = Integer.parseInt(rb.getString("sms_max_number"));
		MAX_LENGTH = (sms_max_number == 1) ? 70 : 63 * sms_max_number;
	}

    public boolean sendSMS(String mobileNumber, String text) {
        String url;
        try {
        	url = rb.getString("sms_url")
                      + "user=" + rb.getString("sms_user")
                      + "&password=" + rb.getString("sms_password")
                      + "&api_id=" + rb.getString("sms_api_id")
                      + "&to=" + rb.getString("sms_code") + mobileNumber
                      + "&text=" + getHexString(text.getBytes("UTF-16"))
                      + "&unicode=" + "1"
                      + "&concat=" + rb.getString("sms_max_number")
                      + "&from=" + rb.getString("sms_from");
            URL url1 = new URL(url);
            URLConnection con = url1.openConnection();

            /* Lectura el html resultante: cualquier línea sin "ID" es un error */
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String linea = "";
            while ((linea = in.readLine()) != null) {
                // The first line lacking "ID" ends the send as failed; an empty reply leaves the
                // loop and counts as success.
                if(!linea.contains("ID")){
                    Logger.log("SMS.sendSMS(" + mobileNumber + "," + text + ")" +"\n" + linea);
                    in.close();
                    return false;
                        }
            }
            in.close();
        } catch (Exception e) {
        	// Logs the number and text, then prints the exception itself to standard error.
        	Logger.log("SMS.sendSMS(" + mobileNumber + "," + text + ")");
            System.err.println(e);
            return false;
        }
        return true;
    }

    // Codifica los bytes en hexadecimal, descartando los dos primeros bytes (BOM).
    public static String getHexString(byte[] b) throws Exception {
        String aux = "";
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xff maps a negative byte to 0..255, and adding 0x100 before dropping
            // the first digit pads to two digits: 0x05 gives "105" and then "05".
            aux += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        // "A" encodes as FE FF 00 41, giving "feff0041", which becomes "0041". Fewer than two
        // bytes make substring throw.
        return aux.substring(4, aux.length());
    }
	
}
