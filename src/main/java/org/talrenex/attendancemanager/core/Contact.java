package org.talrenex.attendancemanager.core;

/**
 * A contact person of one student (a parent, for instance). Only priority contacts receive the
 * student's SMS and e-mail messages.
 */
public class Contact {

	private int idContact;
	private String name;
	private String surname1;
	private String surname2;
	private String address;
	private String phone;
	private String smsphone;
	private String parent;
	private boolean priority;

	/**
	 * The contact starts without priority; storage sets it with setPriority.
	 */
	public Contact(int idContact, String name, String surname1, String surname2, String address, String phone,
			String smsphone, String parent) {
		this.idContact = idContact;
		this.name = name;
		this.surname1 = surname1;
		this.surname2 = surname2;
		this.address = address;
		this.phone = phone;
		this.smsphone = smsphone;
		this.parent = parent;
	}

	public int getIdContact() {
		return idContact;
	}

	public String getName() {
		return name;
	}

	public String getSurname1() {
		return surname1;
	}

	public String getSurname2() {
		return surname2;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getSmsphone() {
		return smsphone;
	}

	public String getParent() {
		return parent;
	}

	/**
	 * The contact has no separate e-mail; its address is the one mail is sent to.
	 */
	public String getEmail() {
		return address;
	}

	public boolean isPriority() {
		return priority;
	}

	public void setPriority(boolean priority) {
		this.priority = priority;
	}

}
