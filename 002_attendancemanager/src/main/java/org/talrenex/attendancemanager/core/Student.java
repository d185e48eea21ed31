package org.talrenex.attendancemanager.core;

public class Student implements Entity, HasGetName, HasGetID  {

	private int id;
	private String surname1;
	private String surname2;
	private String name;
	private String email;
	private String smsphone;
	
	public Student (int id, String surname1, String surname2, String name, String email, String smsphone) {
		this.id = id;
		this.setSurname1(surname1);
		this.setSurname2(surname2);
		this.setName(name);
		this.setEmail(email);
		this.setSmsphone(smsphone);
	}
	
	public Student (String surname1, String surname2, String name, String email, String smsphone) {
		this (0, surname1, surname2, name, email, smsphone);
	}

	public Student (String surname1, String surname2, String name) {
		this (0, surname1, surname2, name, "","");
	}

	/**
	 * Same order as the five-String constructor's parameters, so these can serve as CSV import
	 * columns.
	 */
	public static String[] getBasicProperties() {
		String[] columns = {"surname1", "surname2", "name", "email", "smsphone"};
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
		return "Student [smsphone= " + smsphone + ", email=" + email + ", id=" + id
				+ ", name=" + name + ", surname1=" + surname1 + ", surname2="
				+ surname2 + "]";
	}
	
	/**
	 * Separators appear only between non-empty parts: ("Garcia", "Lopez", "Ana") gives "Garcia
	 * Lopez, Ana", ("", "Lopez", "Ana") gives "Lopez, Ana", and ("Garcia", "", "") gives "Garcia".
	 */
	public String getFullName() {
		String fullname = surname1;
		if (!fullname.equals("") && !surname2.equals("")) {
			fullname += " ";
		}
		fullname += surname2;
		if (!fullname.equals("") && !name.equals("")) {
			fullname +=  ", ";
		}
		fullname += name;
		
		return fullname;
	}

 
	@Override
	public int add() {
		// The result is passed through unchanged; the CSV importer treats 0 as a failed insert.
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
