package org.talrenex.attendancemanager.core;

import java.text.ParseException;
import java.util.Date;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

public class Term implements Entity, HasGetID {

	private Integer idTerm;
	private String name = null;
	private String comment;
	private Date start = null;
	private Date end = null;

	/*
	 * Rellena todas las propiedades del objeto. Un "name" vacio no se asigna y
	 * solo se registra en el log; un "comment" vacio se guarda como null.
	 */
	public Term(Integer idTerm, String name, String comment, Date start, Date end) {
		// Name and comment must not be null, since each is compared with equals. The dates are
		// kept as given, and null is allowed.
		this.setIdTerm(idTerm);
		if (name.equals("")) {
			Logger.log("No se puede crear un plazo con el nombre '' !!!!");
		} else
			this.setName(name);
		if (comment.equals(""))
			this.setComment(null);
		else
			this.setComment(comment);
		this.setStart(start);
		this.setEnd(end);
	}

	/*
	 * Creo un nuevo Term, con el constructor anterior. Convertimos las fechas de
	 * formato String a Date, para lo cual utilizamos el parse del DateFormat.
	 */
	public Term(String name, String comment, String startString, String endString) throws ParseException {
		// An empty date string becomes null. Otherwise the shared df parses it, and a
		// ParseException reaches the caller. The idTerm passed is 0.
		this(0, name, comment, startString.equals("") ? null : AttendancemanagerApplication.df.parse(startString),
				 endString.equals("") ? null : AttendancemanagerApplication.df.parse(endString));
	}

	public static String[] getBasicProperties() {
		String[] columns = { "name", "comment", "start", "end" };
		return columns;
	}
	
	public Integer getIdTerm() {
		return idTerm;
	}

	/**
	 * The same id as getIdTerm, as an int.
	 */
	public int getID() {
		return idTerm;
	}

	public void setIdTerm(Integer idTerm) {
		this.idTerm = idTerm;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns 0 when addTerm throws. The error is logged and printed, not rethrown.
	 */
	@Override
	public int add() {
		int id=0;
		try {
			id = storage.addTerm(this);
		} catch (Exception e) {
			Logger.log("Term.add() -> " + this);
			e.printStackTrace();
		}
		return id;
	}

	@Override
	public void delete() {
		storage.deleteTerm(this.idTerm);
	}

	@Override
	public int update() {
		return storage.updateTerm(this);
	}

	/**
	 * Unlike the constructor, this stores an empty name as given.
	 */
	public void setName(String name) {
		this.name = name;
	}

}
