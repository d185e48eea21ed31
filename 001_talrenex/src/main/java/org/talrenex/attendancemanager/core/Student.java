package org.talrenex.attendancemanager.core;

public class Student implements Entity, HasGetName {

	private int id;
	private String surname1;
	private String surname2;
	private String name = null;
	private String email;
	private String smsphone;

	/**
	 * No argument may be null, since each is compared with equals. Empty surnames, email and phone
	 * are stored as null. An empty name is only logged and leaves name null.
	 */
	public Student(int id, String surname1, String surname2, String name, String email, String smsphone) {
		this.id = id;
		if (surname1.equals(""))
			this.setSurname1(null);
		else 
			this.setSurname1(surname1);
		if (surname2.equals(""))
			this.setSurname2(null);
		else
			this.setSurname2(surname2);
		if (name.equals("")) {
			Logger.log("Student.Student(" + id + " ," + surname1 + " ," + surname2 + " ," + name + " ," + email + " ," + smsphone + ")");
			Logger.log("No se puede crear un alumno con el nombre '' !!!!");
		} else {
			this.setName(name);
		}		
		if (email.equals(""))
			this.setEmail(null);
		else
			this.setEmail(email);
		if (smsphone.equals(""))
			this.setSmsphone(null);
		else
			this.setSmsphone(smsphone);
	}
	
	/**
	 * Uses id 0 until setID assigns another.
	 */
	public Student(String surname1, String surname2, String name, String email, String smsphone) {
		this(0, surname1, surname2, name, email, smsphone);
	}

	/**
	 * Field names of the values the five-argument constructor takes, in the same order.
	 */
	static public String[] getBasicProperties() {
		String[] columns = { "surname1", "surname2", "name", "email", "smsphone" };
		return columns;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getSurname1() {
		return surname1;
	}

	public void setSurname1(String surname1) {
		this.surname1 = Constants.shortString(surname1);
	}

	public String getSurname2() {
		return surname2;
	}

	public void setSurname2(String surname2) {
		this.surname2 = Constants.shortString(surname2);
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = Constants.shortString(name);
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = Constants.shortString(email);
	}

	public String getSmsphone() {
		return smsphone;
	}

	public void setSmsphone(String smsphone) {
		this.smsphone = Constants.shortString(smsphone);
	}

	@Override
	public String toString() {
		return "Student [email=" + email + ", id=" + id + ", name=" + name + ", surname1=" + surname1 + ", surname2="
				+ surname2 + "]";
	}

	@Override
	public int add() {
		return storage.addStudent(this);
	}

	@Override
	public void delete() {
		storage.deleteStudent(this);
	}

	@Override
	public int update() {
		return storage.updateStudent(this);
	}
}
