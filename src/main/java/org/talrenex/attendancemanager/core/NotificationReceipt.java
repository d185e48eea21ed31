package org.talrenex.attendancemanager.core;

import java.util.Date;

/**
 * The result of one SMS or e-mail send, listed in the receipts PDF. The date is the moment the
 * receipt is created.
 */
public class NotificationReceipt {

	public String address;
	public boolean status;
	public String text;
	public Date date = new Date();

	public NotificationReceipt(String address, boolean status, String text) {
		this.address = address;
		this.status = status;
		this.text = text;
	}

}
