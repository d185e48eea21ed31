package org.talrenex.attendancemanager.core;

import java.util.Date;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * One recorded absence of a student from a classblock on a date. Types: 1 miss, 2 excused,
 * 3 delay, 4 expulsion.
 */
public class Miss {

	private int idClassblock;
	private Date date;
	private int type;

	public Miss(int idClassblock, Date date, int type) {
		this.idClassblock = idClassblock;
		this.date = date;
		this.type = type;
	}

	/**
	 * The bundle's text for a type; "" for any other value.
	 */
	public static String getDescription(int type) {
		switch (type) {
		case 1:
			return AttendancemanagerApplication.locale.getString("NOTIFIERLAYOUT_MISS_COMBO");
		case 2:
			return AttendancemanagerApplication.locale.getString("NOTIFIERLAYOUT_EXCUSED_COMBO");
		case 3:
			return AttendancemanagerApplication.locale.getString("NOTIFIERLAYOUT_DELAY_COMBO");
		case 4:
			return AttendancemanagerApplication.locale.getString("NOTIFIERLAYOUT_EXPULSION_COMBO");
		default:
			return "";
		}
	}

	public int getIDClassblock() {
		return idClassblock;
	}

	public Date getDate() {
		return date;
	}

	public int getType() {
		return type;
	}

}
