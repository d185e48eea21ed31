package org.talrenex.attendancemanager.core;

/**
 * A subject taught in classblocks.
 */
public class Subject implements Entity, HasGetID, HasGetName {

	private int id;
	private String name;
	private String comment;

	/**
	 * The second argument is not used; every caller passes 0.
	 */
	public Subject(int id, int unused, String name, String comment) {
		this.id = id;
		this.name = name;
		this.comment = comment;
	}

	/**
	 * Used by the CSV import. The subject gets id 0.
	 */
	public Subject(String name, String comment) {
		this(0, 0, name, comment);
	}

	/**
	 * Field names of the values the two-argument constructor takes, in the same order.
	 */
	static public String[] getBasicProperties() {
		String[] columns = { "name", "comment" };
		return columns;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public int add() {
		return storage.addSubject(this);
	}

	@Override
	public void delete() {
		storage.deleteSubject(this.id);
	}

	/**
	 * Always returns 0, whatever updateSubject does.
	 */
	@Override
	public int update() {
		storage.updateSubject(this);
		return 0;
	}

	@Override
	public String toString() {
		return "Subject [id=" + id + ", name=" + name + ", comment=" + comment + "]";
	}

}
