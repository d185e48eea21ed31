/*
 * Holds a teacher account with login, password, full name, email, comment and admin flag, and
 * saves, updates or deletes it through storage calls. The four-argument constructor hashes the
 * plain password with AttendancemanagerApplication.storage.getPasswordHash. It then delegates with
 * id 0, no comment and no admin rights, and logs the new teacher. Setters pass values through
 * Constants.shortString, except email, which uses longString.
 */
package org.talrenex.attendancemanager.core;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

public class Teacher implements Entity {

	private int id;
	private String login = null;
	private String password = null;
	private String fullname;
	private String email;
	private String comment;
	private boolean admin;

	public Teacher(int id, String login, String password, String fullname, String email, String comment, boolean admin) {
		this.id = id;
		// A null login throws NullPointerException here; an empty one is only logged and leaves
		// login null.
		if (login.equals("")) {
			Logger.log("Teacher.Teacher(" + id + " ," + login + " ," + password + " ," + fullname + " ," + email + " ,"
					+ comment + " ," + admin + ")");
			Logger.log("No se puede crear un profesor con el login '' !!!!");
		} else
			this.setLogin(login);
		// Same rule as for login: an empty password is logged and never stored.
		if (password.equals("")) {
			Logger.log("Teacher.Teacher(" + id + " ," + login + " ," + password + " ," + fullname + " ," + email + " ,"
					+ comment + " ," + admin + ")");
			Logger.log("No se puede crear un profesor con el password '' !!!!");
		} else
			this.setPassword(password);
		// Full name, email and comment have no empty check and go straight to their setters.
		this.setFullname(fullname);
		this.setEmail(email);
		this.setComment(comment);
		this.admin = admin;
	}

	public Teacher(String login, String passwordTextPlain, String fullname, String email) {
		this(0, login, AttendancemanagerApplication.storage.getPasswordHash(passwordTextPlain), fullname, email, null, false);
		Logger.log("Nuevo profesor: " + this);
	}

	/**
	 * Same order as the four-argument constructor's parameters.
	 */
	static public String[] getBasicProperties() {
		String[] columns = { "login", "password", "fullname", "email" };
		return columns;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = Constants.shortString(login);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		// The stored value is lowercased, so "AB12" is kept as "ab12".
		this.password = Constants.shortString(password).toLowerCase();
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = Constants.shortString(fullname);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = Constants.longString(email);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = Constants.shortString(comment);
	}

	public boolean getAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	@Override
	public int add() {
		return storage.addTeacher(this);
	}

	@Override
	public void delete() {
		// Only the id is passed to storage.
		storage.deleteTeacher(this.id);
	}

	@Override
	public int update() {
		// The storage result is dropped and 0 is always returned, unlike add.
		storage.updateTeacher(this);
		return 0;
	}

	@Override
	public String toString() {
		// The password field is included, so the log line in the four-argument constructor
		// contains it.
		return "Teacher [id=" + id + ", login=" + login + ", password=" + password + ", fullname=" + fullname
				+ ", email=" + email + ", comment=" + comment + ", admin=" + admin + "]";
	}

}
