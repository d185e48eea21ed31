package org.talrenex.attendancemanager.core;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

/**
 * A timetable slot: a teacher gives a subject to a group on one day of the week, within a term.
 * Days run 1 = Sunday .. 7 = Saturday, as in Calendar.DAY_OF_WEEK.
 */
public class Classblock implements Entity, HasGetID {

	private int id;
	private int idTerm;
	private int idTeacher;
	private int idSubject;
	private int idGroup;
	private int day_of_week;
	private Time start;
	private Time end;

	public Classblock(int id, int idTerm, int idTeacher, int idSubject, int idGroup, int dayOfWeek, Time start,
			Time end) {
		this.id = id;
		this.idTerm = idTerm;
		this.idTeacher = idTeacher;
		this.idSubject = idSubject;
		this.idGroup = idGroup;
		this.day_of_week = dayOfWeek;
		this.start = start;
		this.end = end;
	}

	/**
	 * Used by the CSV import. The day is a day name as the application shows it, the period is
	 * "hh:mm-hh:mm", and group, subject and teacher are looked up by name (the teacher by full
	 * name). A name that is not found leaves its id 0, so the insert fails and add() returns 0; a
	 * day that is not found leaves the day 0. The term is the one whose start..end contains today, else the one with the latest
	 * start.
	 */
	public Classblock(String day, String period, String group, String subject, String teacher) {
		this(0, 0, 0, 0, 0, 0, null, null);
		for (int i = 1; i <= 7; i++) {
			if (getDayName(i).equalsIgnoreCase(day)) {
				day_of_week = i;
			}
		}
		String[] hours = period.split("-");
		start = Time.valueOf(hours[0] + ":00");
		end = Time.valueOf(hours[1] + ":00");
		for (Group g : storage.allGroups()) {
			if (g.getName().equals(group)) {
				idGroup = g.getID();
			}
		}
		for (Subject s : storage.allSubjects()) {
			if (s.getName().equals(subject)) {
				idSubject = s.getID();
			}
		}
		for (Teacher t : storage.allTeachers()) {
			if (t.getFullname().equals(teacher)) {
				idTeacher = t.getID();
			}
		}
		// Terms are compared by day, so today is taken at midnight like the stored dates.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date today = c.getTime();
		Term term = null;
		for (Term t : storage.allTerms()) {
			if (!today.before(t.getStart()) && !today.after(t.getEnd())) {
				term = t;
				break;
			}
			if (term == null || t.getStart().after(term.getStart())) {
				term = t;
			}
		}
		if (term != null) {
			idTerm = term.getID();
		}
	}

	/**
	 * The CSV header names, in the order of the five-String constructor's parameters.
	 */
	static public String[] getBasicProperties() {
		String[] columns = { "Day", "Period", "Students Sets", "Subject", "Teachers" };
		return columns;
	}

	/**
	 * The bundle's name of a day, 1 = Sunday .. 7 = Saturday.
	 */
	public static String getDayName(int day) {
		String days[] = { "CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_SUNDAY", "CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_MONDAY",
				"CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_TUESDAY", "CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_WEDNESDAY",
				"CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_THURSDAY", "CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_FRIDAY",
				"CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_SATURDAY" };
		return AttendancemanagerApplication.locale.getString(days[day - 1]);
	}

	public String getDayName() {
		return getDayName(day_of_week);
	}

	public int getID() {
		return id;
	}

	public int getIDTerm() {
		return idTerm;
	}

	public void setIDTerm(Integer idTerm) {
		this.idTerm = idTerm;
	}

	public int getIDTeacher() {
		return idTeacher;
	}

	public void setIDTeacher(Integer idTeacher) {
		this.idTeacher = idTeacher;
	}

	public int getIDSubject() {
		return idSubject;
	}

	public void setIDSubject(Integer idSubject) {
		this.idSubject = idSubject;
	}

	/**
	 * Note the lower-case g; the setter is setIDGroup.
	 */
	public int getIDgroup() {
		return idGroup;
	}

	public void setIDGroup(Integer idGroup) {
		this.idGroup = idGroup;
	}

	public int getDay_of_week() {
		return day_of_week;
	}

	public void setDay_of_week(Integer day_of_week) {
		this.day_of_week = day_of_week;
	}

	public Time getStart() {
		return start;
	}

	public void setStart(Time start) {
		this.start = start;
	}

	public Time getEnd() {
		return end;
	}

	public void setEnd(Time end) {
		this.end = end;
	}

	@Override
	public int add() {
		return storage.addClassblock(this);
	}

	@Override
	public void delete() {
		storage.deleteClassblock(getID());
	}

	@Override
	public int update() {
		return storage.updateClassblock(this);
	}

	@Override
	public String toString() {
		return "Classblock [id=" + id + ", idTerm=" + idTerm + ", idTeacher=" + idTeacher + ", idSubject=" + idSubject
				+ ", idGroup=" + idGroup + ", day_of_week=" + day_of_week + ", start=" + start + ", end=" + end + "]";
	}

}
