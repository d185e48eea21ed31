/*
 * Drives the administrator's group screen through its own buttons, forms and tables after seeding
 * teachers, groups, students and memberships by SQL. Each test then checks the result both in the
 * screen's tables and in the database through q. openTab runs before every test: it logs in as
 * admin and selects the group tab. open, fill and include chain a toolbar click to the window it
 * opens and to that window's OK button. Tables are reached by private field name through member,
 * and their item ids are database ids, which lets select pick a group by id.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.screenlayouts.GroupManagerLayout;

/**
 * The administrator's Groups tab: three groups (1A tutored by Tina, 1B by Uma, 1C without tutor), students
 * Ann and Bob in 1A, Bob and Cid in 1B, Dan in none.
 */
public class GroupsTabTest extends DatabaseTestCase {

	private Window main;
	private GroupManagerLayout tab;

	@Before
	public void openTab() throws Exception {
		// The schema's administrator is teacher 1, so the two inserted teachers get ids 2 and 3,
		// and the groups get ids 1 to 3. Memberships are (student, group) pairs: students 1 and 2
		// are in group 1, students 2 and 3 are in group 2, and student 4 is in no group.
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tina',SHA1('pw'),'Tina Tutor'),('uma',SHA1('pw'),'Uma Ulm')",
				"INSERT INTO `group` (name,comment,teacher_idteacher) VALUES ('1A','first A',2),('1B','first B',3),('1C','first C',NULL)",
				"INSERT INTO student (surname1,name) VALUES ('Alba','Ann'),('Bosch','Bob'),('Costa','Cid'),('Duran','Dan')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(2,2),(3,2)");
		main = login("admin", "admin").getMainWindow();
		// The first GroupManagerLayout is taken as the tab, and selecting it in the first TabSheet
		// does what a user's click would before any test acts.
		tab = all(main, GroupManagerLayout.class).get(0);
		all(main, TabSheet.class).get(0).setSelectedTab(tab);
	}

	@Test
	public void listsGroupsWithTutorAndStudentCount() {
		// Item ids are the group ids in insertion order. The tutor column holds the teacher's full
		// name, or an empty string when there is none. The students column holds an integer count.
		Table groups = member(tab, "groupsTable");
		assertEquals(Arrays.asList(1, 2, 3), new ArrayList<Object>(groups.getItemIds()));
		assertEquals("Tina Tutor", cell(groups, 1, "tutor"));
		assertEquals("Uma Ulm", cell(groups, 2, "tutor"));
		assertEquals("", cell(groups, 3, "tutor"));
		assertEquals(2, cell(groups, 2, "students"));
		assertEquals(0, cell(groups, 3, "students"));
		// Selecting group 2 shows its members 2 and 3. Every other student goes to the outside
		// table, including student 1, who belongs to group 1.
		select(2);
		assertEquals(new HashSet<Object>(Arrays.asList(2, 3)), new HashSet<Object>(table("studentsGroupTable").getItemIds()));
		assertEquals(new HashSet<Object>(Arrays.asList(1, 4)), new HashSet<Object>(table("studentsNoGroupTable").getItemIds()));
	}

	@Test
	public void addsGroup() throws Exception {
		// The new group is the fourth row, so it gets id 4. It is stored with teacher 3, shown
		// with that teacher's name and left selected, and the dialog closes.
		Window w = open("NEWBUTTON", "NEWGROUPWINDOW");
		fill(w, "2A", "second A", 3);
		assertEquals("2A|second A|3", q("SELECT CONCAT_WS('|',name,comment,teacher_idteacher) FROM `group` WHERE idgroup=4"));
		assertEquals(4, table("groupsTable").getValue());
		assertEquals("Uma Ulm", cell(table("groupsTable"), 4, "tutor"));
		assertTrue(main.getChildWindows().isEmpty());
	}

	@Test
	public void editsGroup() throws Exception {
		select(1);
		Window w = open("EDITBUTTON", "EDITGROUPWINDOW");
		// The edit form opens preloaded from the selected row, with its comment and with the tutor
		// combo on teacher id 2.
		assertEquals("first A", field(w, AbstractField.class, text("GROUPSTABLE_COMMENT")).getValue());
		assertEquals(2, field(w, ComboBox.class, text("GROUPSTABLE_MANAGERTEACHER")).getValue());
		fill(w, "1AA", "renamed", 3);
		assertEquals("1AA|renamed|3", q("SELECT CONCAT_WS('|',name,comment,teacher_idteacher) FROM `group` WHERE idgroup=1"));
		assertEquals("Uma Ulm", cell(table("groupsTable"), 1, "tutor"));
		assertEquals(1, table("groupsTable").getValue());
	}

	@Test
	public void deletesGroupWithItsMemberships() throws Exception {
		select(1);
		button(open("DELETEBUTTON", "DELETEGROUPWINDOW"), text("BUTTONOK_CAPTION")).click();
		// One query checks both effects. The group row is gone (count 0), and student 2 keeps only
		// its group 2 membership (count 1), so the group's membership rows were deleted too.
		assertEquals("0|1", q("SELECT CONCAT(COUNT(*),'|',(SELECT COUNT(*) FROM student_has_group WHERE student_idstudent=2)) FROM `group` WHERE idgroup=1"));
		assertEquals(Arrays.asList(2, 3), new ArrayList<Object>(table("groupsTable").getItemIds()));
	}

	/** The tutor placeholder stores no tutor, the table shows none, and editing such a group keeps it so. */
	@Test
	public void groupWithoutTutor() throws Exception {
		fill(open("NEWBUTTON", "NEWGROUPWINDOW"), "2B", "no tutor", 0);
		assertEquals("null", q("SELECT IFNULL(teacher_idteacher,'null') FROM `group` WHERE idgroup=4"));
		assertEquals("", cell(table("groupsTable"), 4, "tutor"));
		select(1);
		fill(open("EDITBUTTON", "EDITGROUPWINDOW"), "1A", "first A", 0);
		assertEquals("null", q("SELECT IFNULL(teacher_idteacher,'null') FROM `group` WHERE idgroup=1"));
		// Group 3 was seeded with a NULL tutor, and its edit form must show that as the
		// placeholder 0 rather than an empty combo.
		select(3);
		Window w = open("EDITBUTTON", "EDITGROUPWINDOW");
		assertEquals(0, field(w, ComboBox.class, text("GROUPSTABLE_MANAGERTEACHER")).getValue());
		fill(w, "1C", "first C", 0);
		assertEquals("", cell(table("groupsTable"), 3, "tutor"));
	}

	@Test
	public void movesStudentsInAndOutOfGroup() throws Exception {
		select(1);
		// These buttons have no caption to search by, so they are read from the tab's private
		// fields.
		Button in = member(tab, "addstudentButton"), out = member(tab, "removestudentButton");
		// Students 3 and 4 are the only ones outside group 1. Adding both leaves the outside table
		// empty and brings group 1 to 4 members.
		table("studentsNoGroupTable").setValue(new HashSet<Object>(Arrays.asList(3, 4)));
		in.click();
		assertEquals("4", q("SELECT COUNT(*) FROM student_has_group WHERE group_idgroup=1"));
		assertEquals(4, table("studentsGroupTable").size());
		assertEquals(0, table("studentsNoGroupTable").size());
		assertEquals(4, cell(table("groupsTable"), 1, "students"));
		table("studentsGroupTable").setValue(new HashSet<Object>(Arrays.asList(1, 2)));
		// Removing students 1 and 2 from group 1 leaves group 2's two memberships untouched. The
		// removed students reappear outside the group, and the remove button ends disabled.
		out.click();
		assertEquals("3,4", q("SELECT GROUP_CONCAT(student_idstudent ORDER BY 1) FROM student_has_group WHERE group_idgroup=1"));
		assertEquals("2", q("SELECT COUNT(*) FROM student_has_group WHERE group_idgroup=2"));
		assertEquals(new HashSet<Object>(Arrays.asList(1, 2)), new HashSet<Object>(table("studentsNoGroupTable").getItemIds()));
		assertEquals(2, cell(table("groupsTable"), 1, "students"));
		assertFalse(out.isEnabled());
	}

	/** Bob is in both 1A and 1B: including 1B into 1A adds Cid only, and counts one. */
	@Test
	public void includesStudentsOfAnotherGroupOnce() throws Exception {
		select(1);
		// Group 2 holds students 2 and 3 and group 1 holds 1 and 2, so including group 2 adds only
		// student 3. Group 1 becomes 1,2,3, and the notification ends with the added count 1.
		include(2);
		assertEquals("1,2,3", q("SELECT GROUP_CONCAT(student_idstudent ORDER BY 1) FROM student_has_group WHERE group_idgroup=1"));
		assertEquals(3, table("studentsGroupTable").size());
		assertTrue(lastNotification().endsWith(" 1"));
		assertEquals(3, cell(table("groupsTable"), 1, "students"));
	}

	@Test
	public void includeWithoutChosenGroupChangesNothing() throws Exception {
		select(1);
		Window w = open("INCLUDEBUTTON", "INCLUDEGROUPWINDOW");
		// OK is pressed with the group combo left unset, and group 1 must keep exactly students 1
		// and 2.
		button(w, text("BUTTONOK_CAPTION")).click();
		assertEquals("1,2", q("SELECT GROUP_CONCAT(student_idstudent ORDER BY 1) FROM student_has_group WHERE group_idgroup=1"));
	}

	@Test
	public void importsGroupsFromCsv() throws Exception {
		// Rows 3A and 3B are new and are stored without tutor, which makes 5 rows in the table. 1A
		// already exists and is skipped, so the notification carries the counts 2 and 1.
		upload("name,comment\n3A,third A\n3B,third B\n1A,duplicate\n");
		assertEquals("3A|third A|null,3B|third B|null", q("SELECT GROUP_CONCAT(CONCAT_WS('|',name,comment,IFNULL(teacher_idteacher,'null')) ORDER BY name) FROM `group` WHERE idgroup>3"));
		assertEquals(5, table("groupsTable").size());
		assertTrue(main.getChildWindows().isEmpty());
		String result = lastNotification();
		assertTrue(result, result.contains(" 2 ") && result.contains(" 1 "));
	}

	/** A header other than Group.getBasicProperties() imports nothing. */
	@Test
	public void importRejectsWrongHeader() throws Exception {
		// With the two header columns swapped, the whole file is refused, and the three seeded
		// groups remain the only ones.
		upload("comment,name\nthird A,3A\n");
		assertEquals("3", q("SELECT COUNT(*) FROM `group`"));
	}

	private void upload(String csv) throws Exception {
		// Feeds the bytes to the import dialog's first Upload through the base class's upload.
		// That helper writes to the receiver's stream and then fires the success event.
		upload(all(open("IMPORTBUTTON", "IMPORTGROUPWINDOW"), Upload.class).get(0), "groups.csv", "text/csv",
				csv.getBytes(StandardCharsets.UTF_8));
	}

	private void include(int idgroup) {
		Window w = open("INCLUDEBUTTON", "INCLUDEGROUPWINDOW");
		field(w, ComboBox.class, text("GROUPCOMBO_CAPTION")).setValue(idgroup);
		button(w, text("BUTTONOK_CAPTION")).click();
	}

	/** Fills the group form of the open window and presses OK. */
	private void fill(Window w, String name, String comment, int idteacher) {
		field(w, TextField.class, text("GROUPSTABLE_NAME")).setValue(name);
		field(w, TextField.class, text("GROUPSTABLE_COMMENT")).setValue(comment);
		field(w, ComboBox.class, text("GROUPSTABLE_MANAGERTEACHER")).setValue(idteacher);
		button(w, text("BUTTONOK_CAPTION")).click();
	}

	/** Clicks the toolbar button and returns the window it opens. */
	private Window open(String button, String window) {
		// Keys get the GROUPMANAGERLAYOUT_ prefix from text and the _CAPTION suffix here, so
		// NEWBUTTON becomes GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION. Dialogs are child windows of
		// main, and find fails unless exactly one window matches.
		button(tab, text(button + "_CAPTION")).click();
		return find(main, Window.class, text(window + "_CAPTION"));
	}

	private void select(int idgroup) {
		table("groupsTable").setValue(idgroup);
	}

	private Table table(String name) {
		return member(tab, name);
	}

	private static Object cell(Table t, Object id, String property) {
		return t.getItem(id).getItemProperty(property).getValue();
	}

	private static String text(String key) {
		return locale.getString("GROUPMANAGERLAYOUT_" + key);
	}

	private String lastNotification() {
		// The last element of the main window's private notifications list is the latest
		// notification. An empty list makes get throw.
		List<Window.Notification> shown = member(main, "notifications");
		return shown.get(shown.size() - 1).getDescription();
	}

	private static String q(String select) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
		try (Connection c = DriverManager.getConnection(rb.getString("db_url"), rb.getString("db_user"),
				rb.getString("db_password")); ResultSet rs = c.createStatement().executeQuery(select)) {
			// Returns the first column of the first row as a string. With no rows, getString
			// throws because the cursor is not on a row.
			rs.next();
			return rs.getString(1);
		}
	}
}
