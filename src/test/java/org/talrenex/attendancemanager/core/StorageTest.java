/*
 * Checks, on the test database, that entities survive being added, read, updated and deleted
 * through DatabaseStorage. It also checks that contacts block a student's deletion, that report
 * columns read by qualified and plain names, that refreshed tables use ids as item ids, and that
 * CSV imports count good and bad rows. Tests seed rows through entity add() calls or raw SQL via
 * sql(...). The helpers at the end start an application, put an Upload with a CSVUploader on its
 * main window and push CSV bytes through it.
 */
package org.talrenex.attendancemanager.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Table;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;
import com.vaadin.ui.Window.Notification;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.DatabaseTestCase;

/**
 * The storage rules the jobs rest on, on the MariaDB test database.
 */
public class StorageTest extends DatabaseTestCase {

	/**
	 * The entities themselves use this same storage, so reads through db see what add() and
	 * update() wrote.
	 */
	private static final DatabaseStorage db = Entity.storage;

	/** A term, subject, group and classblock (ids 1) taught by the admin on Mondays of autumn 2024. */
	private static final String[] TIMETABLE = {
			"INSERT INTO term (name,start,end) VALUES ('Q1','2024-09-01','2024-12-20')",
			"INSERT INTO subject (name) VALUES ('Maths')", "INSERT INTO `group` (name) VALUES ('1A')",
			"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
					+ " VALUES (1,1,1,1,2,'08:00','09:00')" };

	@Test
	public void eachEntityKindIsAddedReadUpdatedAndDeleted() {
		// Each add() returns the new row's id, which the later constructors take, so the group
		// needs the teacher id and the classblock needs all four other ids first.
		int term = new Term(0, "Q1", "", Date.valueOf("2024-09-01"), Date.valueOf("2024-12-20")).add();
		int subject = new Subject("Maths", "m").add();
		int teacher = new Teacher(0, "tom", "h1", "Tom", "t@x", "", false).add();
		int group = new Group(0, "1A", "g", teacher).add();
		int student = new Student(0, "Smith", "", "Ann", "", "", new byte[] { 1, 2 }).add();
		int classblock = new Classblock(0, term, teacher, subject, group, 2, Time.valueOf("08:00:00"),
				Time.valueOf("09:00:00")).add();
		assertEquals("Tom", db.getGroupTeacher(group).getFullname());
		assertEquals("1A", db.getGroupName(group));
		assertEquals("Maths", db.getSubject(subject).getName());
		// get(0) is this term only because no other term exists here, as the empty list at the end
		// also shows.
		assertEquals("2024-12-20", db.allTerms().get(0).getEnd().toString());
		assertArrayEquals(new byte[] { 1, 2 }, db.getStudent(student).getBytePhotoArray());
		assertEquals(Time.valueOf("08:00:00"), db.getClassblock(classblock).getStart());

		// The first argument picks the row, and every other column is overwritten.
		new Term(term, "Q1b", "x", Date.valueOf("2024-09-02"), Date.valueOf("2024-12-21")).update();
		new Subject(subject, 0, "Art", "a").update();
		new Teacher(teacher, "tom2", "h2", "Tom T", "", "", true).update();
		// A teacher id of 0 unlinks the tutor, so getGroupTeacher later gives null.
		new Group(group, "1B", "g2", 0).update();
		// Each update returns the count of rows changed, 1 here.
		assertEquals(1, new Student(student, "Smith", "Jones", "Ann", "a@x", "600", null).update());
		assertEquals(1, new Classblock(classblock, term, teacher, subject, group, 3, Time.valueOf("10:00:00"),
				Time.valueOf("11:00:00")).update());
		Term t = db.allTerms().get(0);
		assertEquals("Q1b x 2024-09-02", t.getName() + " " + t.getComment() + " " + t.getStart());
		assertEquals("Art", db.getSubject(subject).getName());
		assertTrue(db.getTeacher("tom2", "h2").getAdmin());
		assertEquals("1B", db.getGroupName(group));
		assertNull(db.getGroupTeacher(group));
		Student s = db.getStudent(student);
		assertEquals("Jones a@x 600", s.getSurname2() + " " + s.getEmail() + " " + s.getSmsphone());
		assertEquals(3, db.getClassblock(classblock).getDay_of_week());

		// The classblock row holds the term, teacher, subject and group ids, so it is removed
		// before them.
		db.getClassblock(classblock).delete();
		db.getSubject(subject).delete();
		db.getTeacher("tom2", "h2").delete();
		db.allGroups().get(0).delete();
		t.delete();
		s.delete();
		assertNull(db.getClassblock(classblock));
		assertNull(db.getSubject(subject));
		assertNull(db.getTeacher("tom2", "h2"));
		assertTrue(db.allGroups().isEmpty());
		assertTrue(db.allTerms().isEmpty());
		assertNull(db.getStudent(student));
	}

	@Test
	public void contactsBlockTheStudentsDeleteAndAMissKeepsOneType() throws Exception {
		sql(TIMETABLE);
		Student student = db.getStudent(new Student("Smith", "", "Ann").add());
		db.addContact(new Contact(0, "Mum", "Smith", "", "mum@x", "1", "2", "mother"), student.getID());
		Contact contact = db.getContactCollection(student.getID()).iterator().next();
		contact.setPriority(true);
		// Priority is saved by its own call, and the assert below shows updateContact keeps it.
		db.updateContactPriority(contact);
		db.updateContact(new Contact(contact.getIdContact(), "Mom", "Smith", "", "mom@x", "1", "2", "mother"));
		contact = db.getContact(contact.getIdContact());
		assertEquals("Mom mom@x", contact.getName() + " " + contact.getEmail());
		assertTrue("updateContact leaves the priority", contact.isPriority());
		// With a contact still linked, deleteStudent returns false and the student remains.
		assertFalse(db.deleteStudent(student));
		assertEquals("Ann", db.getStudent(student.getID()).getName());
		db.deleteContact(contact.getIdContact());

		Date monday = Date.valueOf("2024-09-02");
		// A second setMiss for the same student, classblock and date replaces the type 1 with type
		// 3, leaving one miss.
		db.setMiss(student.getID(), 1, monday, 1);
		db.setMiss(student.getID(), 1, monday, 3);
		assertFalse(db.existsMiss(1, monday, 1, student.getID()));
		assertEquals(3, db.getStudentMisses(student.getID(), 1, monday).get(0).getType());
		// Deletion now succeeds because the contact is gone, and the student's misses go with the
		// student.
		assertTrue(db.deleteStudent(student));
		assertFalse("the misses go with the student", db.existsMiss(3, monday, 1, student.getID()));
	}

	@Test
	public void studentReport1ReadsAsStudentNameAndAsName() throws Exception {
		sql(TIMETABLE);
		// Of Ann's five misses, the 2025-01-06 one falls after the term's end on 2024-12-20. That
		// leaves two of type 1 (misscount 2) and one each of types 2 and 3, which give the two
		// counts of 1.
		sql("INSERT INTO student (surname1,name,email,smsphone) VALUES ('Able','Ann',NULL,'600'),('Baker','Bob','b@x',NULL)",
				"INSERT INTO student_has_group VALUES (1,1),(2,1)",
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (1,1,'2024-09-02',1),"
						+ "(1,1,'2024-09-09',1),(1,1,'2024-09-16',2),(1,1,'2024-09-23',3),(1,1,'2025-01-06',1)");
		ResultSet rs = db.studentReport1(1, Date.valueOf("2024-09-01"), Date.valueOf("2024-12-20"));
		assertTrue(rs.next());
		// The same column reads as "student.name" and as "name".
		assertEquals("Ann Ann Able", rs.getString("student.name") + " " + rs.getString("name") + " "
				+ rs.getString("student.surname1"));
		assertEquals("2 1 1 0", rs.getInt("misscount") + " " + rs.getInt("excusedcount") + " "
				+ rs.getInt("delaycount") + " " + rs.getInt("expulsioncount"));
		assertNull(rs.getString("student.email"));
		assertEquals("600", rs.getString("smsphone"));
		assertTrue(rs.next());
		assertEquals("Bob 0", rs.getString("student.name") + " " + rs.getInt("misscount"));
		assertNull("no phone is null for the SMS tools", rs.getString("student.smsphone"));
		assertFalse(rs.next());
	}

	@Test
	public void refreshedTablesAreKeyedByIds() throws Exception {
		// Group 7 has tutor 1 and student 5, while group 3 has no tutor and no students.
		sql("INSERT INTO `group` (idgroup,name,teacher_idteacher) VALUES (7,'1A',1),(3,'2B',NULL)",
				"INSERT INTO student (idstudent,name) VALUES (5,'Ann')", "INSERT INTO student_has_group VALUES (5,7)");
		// The four declared properties are the columns that the group container's rows are read
		// into.
		Table table = new Table();
		table.addContainerProperty("name", String.class, null);
		table.addContainerProperty("teacher_idteacher", String.class, null);
		table.addContainerProperty("tutor", String.class, null);
		table.addContainerProperty("students", Integer.class, null);
		db.refreshTable(db.getGroupsQueryContainer(), table);
		assertEquals(Arrays.asList(7, 3), new ArrayList<Object>(table.getItemIds()));
		assertEquals("1|Administrator|1", row(table, 7, "teacher_idteacher", "tutor", "students"));
		// Because row() uses String.valueOf, "||0" shows that an absent tutor gives empty strings,
		// not null.
		assertEquals("||0", row(table, 3, "teacher_idteacher", "tutor", "students"));
		// The same table is reused, and only student 5 is left, so a refresh replaces the earlier
		// items.
		db.refreshTable(db.getStudentsOfGroupQueryContainer(7), table);
		assertEquals(Arrays.asList(5), new ArrayList<Object>(table.getItemIds()));
		assertEquals("Ann", row(table, 5, "name"));
	}

	@Test
	public void csvImportCountsGoodAndBadRows() throws Exception {
		// The Q2 row has empty dates and fails, while Q1 and Q3 import. Their month/day/year dates
		// turn 9/1/24 into 2024-09-01 and 3/28/25 into 2025-03-28.
		CSVUploader uploader = upload(window(), Term.class.getConstructor(String.class, String.class, String.class, String.class),
				Term.getBasicProperties(), "name,comment,start,end\nQ1,,9/1/24,12/20/24\nQ2,no dates,,\nQ3,x,1/7/25,3/28/25\n");
		assertEquals(2, uploader.successfulRecordsCounter);
		assertEquals(1, uploader.failedRecordsCounter);
		List<Term> terms = db.allTerms();
		assertEquals("Q1 2024-09-01 Q3 2025-03-28", terms.get(0).getName() + " " + terms.get(0).getStart() + " "
				+ terms.get(1).getName() + " " + terms.get(1).getEnd());
	}

	@Test
	public void csvHeaderWithBomReportsTheBom() throws Exception {
		// The window is kept so that its notifications can be read afterwards.
		Window window = window();
		CSVUploader uploader = upload(window, Subject.class.getConstructor(String.class, String.class),
				Subject.getBasicProperties(), "\uFEFFname,comment\nMaths,m\n");
		assertEquals(0, uploader.successfulRecordsCounter + uploader.failedRecordsCounter);
		// member reads the window's "notifications" list.
		List<Notification> notes = member(window, "notifications");
		assertEquals(1, notes.size());
		assertEquals(locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_BOM"), notes.get(0).getDescription());
		assertEquals("ERROR", notes.get(0).getCaption());
	}

	/** The values of the table row's properties, joined with "|". */
	private static String row(Table table, Object id, String... properties) {
		List<String> values = new ArrayList<String>();
		for (String p : properties) {
			// A null value becomes the text "null" here.
			values.add(String.valueOf(table.getItem(id).getItemProperty(p).getValue()));
		}
		return String.join("|", values);
	}

	/** The main window of a started application, where an upload sits. */
	private static Window window() {
		// The application is started so that it has a main window to host the upload.
		AttendancemanagerApplication app = new AttendancemanagerApplication();
		app.init();
		return app.getMainWindow();
	}

	/** Uploads the text as a text/csv file through an Upload on the window, as the import windows do. */
	private static CSVUploader upload(Window window, Constructor<? extends Entity> constructor, String[] properties,
			String csv) throws Exception {
		// The uploader is both the Upload's receiver and its listener, so it gets the file's bytes
		// and the events of the upload, and its counters are read afterwards.
		CSVUploader uploader = new CSVUploader(constructor, properties);
		Upload upload = new Upload("csv", uploader);
		upload.addListener(uploader);
		window.addComponent(upload);
		// Encoding as UTF-8 turns a leading U+FEFF into its three-byte byte order mark.
		upload(upload, "rows.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
		return uploader;
	}
}
