package org.talrenex.attendancemanager.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import com.vaadin.Application;
import com.vaadin.terminal.StreamResource;

public class Student implements Entity, HasGetName, HasGetID {

	private int id;
	private String surname1;
	private String surname2;
	private String name = null;
	private String email;
	private String smsphone;
	private byte[] photo;

	/**
	 * No argument may be null, since each is compared with equals. Empty surnames, email and phone
	 * are stored as null. An empty name is only logged and leaves name null. photo may be null (no
	 * photo).
	 */
	public Student(int id, String surname1, String surname2, String name, String email, String smsphone, byte[] photo) {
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
		this.photo = photo;
	}

	/**
	 * A student without a photo.
	 */
	public Student (int id, String surname1, String surname2, String name, String email, String smsphone) {
		this(id, surname1, surname2, name, email, smsphone, null);
	}

	/**
	 * Uses id 0 until setID assigns another.
	 */
	public Student(String surname1, String surname2, String name, String email, String smsphone) {
		this(0, surname1, surname2, name, email, smsphone);
	}

	public Student (String surname1, String surname2, String name) {
		this (0, surname1, surname2, name, "","");
	}

	/**
	 * Field names of the values the five-argument constructor takes, in the same order.
	 * Same order as the five-String constructor's parameters, so these can serve as CSV import
	 * columns.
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

	/**
	 * The photo's bytes, or null when the student has none.
	 */
	public byte[] getBytePhotoArray() {
		return photo;
	}

	/**
	 * The photo as a resource of the given application, under the given file name; null when the
	 * student has no photo.
	 */
	public StreamResource getImageResource(Application app, String name) {
		if (photo == null) {
			return null;
		}
		return new StreamResource(new PhotoSource(photo), name, app);
	}

	/**
	 * Streams the photo bytes (also MyUploader's uploaded photo).
	 */
	@SuppressWarnings("serial")
	static class PhotoSource implements StreamResource.StreamSource {
		private final byte[] bytes;

		PhotoSource(byte[] bytes) {
			this.bytes = bytes;
		}

		public InputStream getStream() {
			return new ByteArrayInputStream(bytes);
		}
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

	/**
	 * The result is passed through unchanged; the CSV importer treats 0 as a failed insert.
	 */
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
