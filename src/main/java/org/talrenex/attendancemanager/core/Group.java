package org.talrenex.attendancemanager.core;

/**
 * A group of students (a class). Its tutor is a teacher id, 0 when the group has none.
 */
public class Group implements Entity, HasGetID, HasGetName {

	private int id;
	private String name;
	private String comment;
	private int idTeacher;

	/**
	 * idTeacher is the tutor's id; 0 means no tutor.
	 */
	public Group(int id, String name, String comment, int idTeacher) {
		this.id = id;
		this.name = name;
		this.comment = comment;
		this.idTeacher = idTeacher;
	}

	/**
	 * Used by the CSV import. The group gets id 0 and no tutor.
	 */
	public Group(String name, String comment) {
		this(0, name, comment, 0);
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

	public int getIDTeacher() {
		return idTeacher;
	}

	@Override
	public int add() {
		return storage.addGroup(this);
	}

	@Override
	public void delete() {
		storage.deleteGroup(this);
	}

	/**
	 * Always returns 0, whatever updateGroup does.
	 */
	@Override
	public int update() {
		storage.updateGroup(this);
		return 0;
	}

	@Override
	public String toString() {
		return "Group [id=" + id + ", name=" + name + ", comment=" + comment + ", idTeacher=" + idTeacher + "]";
	}

}
