/*
 * Drives the administrator's Students tab (StudentsManagerLayout) through its New, Edit, Delete,
 * Import and contacts windows, and checks both the on-screen tables and the rows read back through
 * the application's DatabaseStorage. Each test inserts its own rows before calling open, so the
 * tab is built over data that already exists. Windows are found among the main window's child
 * windows by their localized caption, and notifications are read from the main window as
 * caption-and-description text. Two photo arrays that differ only in their last byte let the tests
 * tell which photo each student ended up with.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Form;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.talrenex.attendancemanager.core.Contact;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.MyUploader;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.screenlayouts.StudentsManagerLayout;

/**
 * The administrator's Students tab, driven as a user would: buttons, windows and forms of the
 * screen taken from AdminLayout's Students tab.
 */
public class StudentsTabTest extends DatabaseTestCase {

	/**
	 * The two arrays differ only in the last byte, so a wrong photo shows up as an array mismatch.
	 */
	private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 1 };
	private static final byte[] PHOTO2 = { (byte) 0x89, 'P', 'N', 'G', 2 };

	private AttendancemanagerApplication app;
	private StudentsManagerLayout tab;

	/** Logs in as admin and selects the Students tab. */
	private void open() {
		app = login("admin", "admin");
		tab = all(app.getMainWindow(), StudentsManagerLayout.class).get(0);
		// The tab is selected in the first TabSheet of the main window, as a user would do before
		// using it.
		all(app.getMainWindow(), TabSheet.class).get(0).setSelectedTab(tab);
	}

	private Window main() {
		return app.getMainWindow();
	}

	/** The open subwindow with that caption, null when it is not open. */
	private Window window(String key) {
		// Returning null lets tests assert that a window closed after OK.
		for (Window w : main().getChildWindows())
			if (locale.getString(key).equals(w.getCaption()))
				return w;
		return null;
	}

	private void click(Component root, String key) {
		button(root, locale.getString(key)).click();
	}

	private void type(Window w, String key, String value) {
		field(w, TextField.class, locale.getString(key)).setValue(value);
	}

	private Table table(String name) {
		return member(tab, name);
	}

	private static DatabaseStorage storage() {
		return AttendancemanagerApplication.storage;
	}

	/** caption + " " + description of each notification of the main window, one per line. */
	private String notes() {
		List<Window.Notification> list = member(main(), "notifications");
		StringBuilder s = new StringBuilder();
		// Before any notification is shown the list can be null and is treated as empty; each
		// entry becomes caption, space, description and newline.
		for (Window.Notification n : list == null ? Collections.<Window.Notification> emptyList() : list)
			s.append(n.getCaption()).append(' ').append(n.getDescription()).append('\n');
		return s.toString();
	}

	/** The photo uploader of a student window (it sits in the form's layout). */
	private static MyUploader uploader(Window w) {
		// The uploader sits inside the form's layout, not directly in the window, so the search
		// starts there.
		return all(all(w, Form.class).get(0).getLayout(), MyUploader.class).get(0);
	}

	private static void uploadPhoto(Window w, byte[] photo) throws Exception {
		upload((Upload) member(uploader(w), "upload"), "p.png", "image/png", photo);
	}

	@Test
	public void listsAndAddsStudentsWithAndWithoutPhoto() throws Exception {
		// The inserted student gets id 1, which the table uses as its item id.
		sql("INSERT INTO student (surname1,surname2,name,email) VALUES ('Zapata','Ruiz','Zoe','zoe@school.org')");
		open();
		Table students = table("studentsTable");
		assertEquals(1, students.size());
		assertEquals("Zoe", students.getItem(1).getItemProperty("name").getValue());
		assertEquals("zoe@school.org", students.getItem(1).getItemProperty("email").getValue());

		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		Window w = window("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION");
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1", "Garcia");
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2", "Lopez");
		type(w, "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", "Ana");
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL", "ana@school.org");
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE", "612345678");
		uploadPhoto(w, PHOTO);
		// A valid OK closes the window, stores the student and selects the new row, which is read
		// next.
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertNull(window("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION"));
		assertEquals(2, students.size());
		// After OK the table value is the new student's id.
		Student ana = storage().getStudent((Integer) students.getValue());
		assertEquals("Ana|Garcia|Lopez|ana@school.org|612345678", ana.getName() + "|" + ana.getSurname1() + "|"
				+ ana.getSurname2() + "|" + ana.getEmail() + "|" + ana.getSmsphone());
		assertArrayEquals(PHOTO, ana.getBytePhotoArray());
		// The added-student note names the student as "Surname1 Surname2, Name".
		assertTrue(notes().contains(locale.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTADDED") + " Garcia Lopez, Ana"));

		// the reused window does not hand Ana's photo to the next student
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		w = window("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION");
		type(w, "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", "Bob");
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals(3, students.size());
		// Bob was saved without an upload, so a null photo shows the reused window did not carry
		// Ana's bytes over.
		assertNull(storage().getStudent((Integer) students.getValue()).getBytePhotoArray());
	}

	@Test
	public void emptyNameIsRefusedByNewAndEditForms() throws Exception {
		sql("INSERT INTO student (surname1,surname2,name) VALUES ('Garcia','Lopez','Ana')");
		open();
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		Window w = window("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION");
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1", "Nameless");
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		// With no name the window stays open and nothing is added; Cancel then closes it.
		assertNotNull(window("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION"));
		click(w, "GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION");

		table("studentsTable").setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		w = window("STUDENTSMANAGERLAYOUT_EDITSTUDENTWINDOW_CAPTION");
		// Emptying the name on edit is refused in the same way, so the database still holds the
		// one unchanged student.
		type(w, "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", "");
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertNotNull(window("STUDENTSMANAGERLAYOUT_EDITSTUDENTWINDOW_CAPTION"));
		// The test uses argument 0 to get every student, and 1 below for the members of group 1.
		assertEquals(1, storage().getStudentsCollection(0).size());
		assertEquals("Ana", storage().getStudent(1).getName());
	}

	@Test
	public void editKeepsStoredPhotoUnlessANewOneIsUploaded() throws Exception {
		// The assertions below expect Ana's inserted photo to read back equal to PHOTO; Bob has
		// none.
		sql("INSERT INTO student (surname1,surname2,name,photo) VALUES ('Garcia','Lopez','Ana',X'89504E4701'),"
				+ "('Perez','Soto','Bob',NULL)");
		open();
		Table students = table("studentsTable");
		students.setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		Window w = window("STUDENTSMANAGERLAYOUT_EDITSTUDENTWINDOW_CAPTION");
		assertEquals("Ana", field(w, TextField.class, locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME")).getValue());
		// The uploader's image component is visible while the student being edited has a stored
		// photo.
		Embedded shown = member(uploader(w), "image");
		assertTrue(shown.isVisible());
		type(w, "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL", "ana@school.org");
		// Only the e-mail changes; with no new upload the stored photo is kept.
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("ana@school.org", storage().getStudent(1).getEmail());
		assertArrayEquals(PHOTO, storage().getStudent(1).getBytePhotoArray());

		// Bob has no photo: he does not get Ana's, and an upload gives him his own
		students.setValue(2);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		// The test keeps using w and shown, expecting the edit window to be the same object for
		// Bob; his lack of a photo hides the image.
		assertFalse(shown.isVisible());
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertNull(storage().getStudent(2).getBytePhotoArray());
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		// The upload goes only to Bob's row, and Ana's photo must stay as it was.
		uploadPhoto(w, PHOTO2);
		click(w, "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertArrayEquals(PHOTO2, storage().getStudent(2).getBytePhotoArray());
		assertArrayEquals(PHOTO, storage().getStudent(1).getBytePhotoArray());
	}

	@Test
	public void deleteIsRefusedWhileTheStudentHasContacts() throws Exception {
		sql("INSERT INTO student (surname1,surname2,name) VALUES ('Garcia','Lopez','Ana'),('Perez','Soto','Bob')",
				"INSERT INTO contact (student_idstudent,name) VALUES (2,'Marta')");
		open();
		Table students = table("studentsTable");
		students.setValue(2);
		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		// Bob (id 2) has a contact, so confirming the delete leaves him stored and shows this
		// notification instead.
		click(window("STUDENTSMANAGERLAYOUT_DELETESTUDENTWINDOW_CAPTION"), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertNotNull(storage().getStudent(2));
		assertTrue(notes().contains("L'estudiant té contactes afegits"));

		students.setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		click(window("STUDENTSMANAGERLAYOUT_DELETESTUDENTWINDOW_CAPTION"), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		// Ana has no contacts, so the confirm window closes and her row leaves both the database
		// and the table.
		assertNull(window("STUDENTSMANAGERLAYOUT_DELETESTUDENTWINDOW_CAPTION"));
		assertNull(storage().getStudent(1));
		assertEquals("[2]", students.getItemIds().toString());
		// The deleted-student note orders the name as "Name Surname1 Surname2", unlike the
		// added-student note.
		assertTrue(notes(), notes().contains(locale.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTDELETED") + " Ana Garcia Lopez"));
	}

	@Test
	public void importReportsLoadedAndFailedRowsAndAlertsOnAWrongHeader() throws Exception {
		// the database refuses one row (a check made for this test), so its add() gives 0
		sql("ALTER TABLE student ADD CONSTRAINT refused CHECK (name <> 'Refused')");
		open();
		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		Window w = window("STUDENTSMANAGERLAYOUT_IMPORTSTUDENTWINDOW_CAPTION");
		// The header is in the expected column order; an extra notes column and short rows are
		// accepted. Ana and Bob load, while the Refused row breaks the check constraint, giving 2
		// loaded and 1 failed.
		upload(all(w, Upload.class).get(0), "s.csv", "text/csv", ("surname1,surname2,name,email,smsphone,notes\n"
				+ "Garcia,Lopez,Ana,ana@school.org,612345678,x\nPerez,,Refused,,\nSoto,,Bob,,\n").getBytes(StandardCharsets.UTF_8));
		// After the upload is handled, the import window closes by itself.
		assertNull(window("STUDENTSMANAGERLAYOUT_IMPORTSTUDENTWINDOW_CAPTION"));
		assertEquals(2, table("studentsTable").size());
		List<Student> all = storage().getStudentsCollection(0);
		assertEquals("Ana ana@school.org 612345678", all.get(0).getName() + " " + all.get(0).getEmail() + " "
				+ all.get(0).getSmsphone());
		assertTrue(notes(), notes().contains(" 2 " + locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE")));
		assertTrue(notes(), notes().contains(" 1 " + locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE")));

		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		w = window("STUDENTSMANAGERLAYOUT_IMPORTSTUDENTWINDOW_CAPTION");
		// A header with the columns in another order raises the "CSV INCOMPATIBLE" alert, and no
		// student is added.
		upload(all(w, Upload.class).get(0), "s.csv", "text/csv",
				"name,surname1,surname2,email,smsphone\nAna,Garcia,Lopez,,\n".getBytes(StandardCharsets.UTF_8));
		assertTrue(notes(), notes().contains("CSV INCOMPATIBLE <p>"));
		assertEquals(2, storage().getStudentsCollection(0).size());
	}

	@Test
	public void addsAndRemovesTheSelectedStudentsGroups() throws Exception {
		sql("INSERT INTO student (surname1,surname2,name) VALUES ('Garcia','Lopez','Ana')",
				"INSERT INTO `group` (name) VALUES ('1A'),('1B')");
		open();
		table("studentsTable").setValue(1);
		// in lists the groups the selected student belongs to; out lists the other groups.
		Table in = table("groupStudentsTable"), out = table("groupNoStudentsTable");
		Button add = member(tab, "addgroupButton"), remove = member(tab, "removegroupButton");
		assertEquals(0, in.size());
		assertEquals(2, out.size());
		// Add stays disabled until a group is selected in out.
		assertFalse(add.isEnabled());
		// Both tables are multi-select, so their values are sets of group ids.
		out.setValue(Collections.singleton(1));
		add.click();
		// The student is stored in group 1, and the group moves from out to in.
		assertEquals(1, storage().getStudentsCollection(1).size());
		assertEquals("[1]", in.getItemIds().toString());
		assertEquals("[2]", out.getItemIds().toString());

		// Remove stays disabled until a group is selected in in.
		assertFalse(remove.isEnabled());
		in.setValue(Collections.singleton(1));
		remove.click();
		assertEquals(0, storage().getStudentsCollection(1).size());
		assertEquals(0, in.size());
		assertEquals(2, out.size());
	}

	@Test
	public void contactsWindowAddsEditsPrioritisesAndDeletesContacts() throws Exception {
		sql("INSERT INTO student (surname1,surname2,name,photo) VALUES ('Garcia','Lopez','Ana',X'89504E4701')");
		open();
		table("studentsTable").setValue(1);
		// The button and the window it opens share the STUDENTCONTACT_CONTACT caption key.
		click(tab, "STUDENTCONTACT_CONTACT");
		Window w = window("STUDENTCONTACT_CONTACT");
		Embedded photo = member(tab, "photoStudent");
		// The tab's photoStudent component is placed inside the contacts window, and since Ana has
		// a stored photo its source is a StreamResource.
		assertTrue(all(w, Embedded.class).contains(photo));
		assertTrue(photo.getSource() instanceof StreamResource);
		Button edit = button(w, locale.getString("STUDENTSMANAGERLAYOUT_EDITBUTTON"));
		// Edit stays disabled until a contact is selected.
		assertFalse(edit.isEnabled());

		type(w, "STUDENTCONTACT_NAME", "Marta");
		type(w, "STUDENTCONTACT_SURNAME1", "Lopez");
		type(w, "STUDENTCONTACT_SMSPHONE", "612345678");
		click(w, "STUDENTSMANAGERLAYOUT_ADDBUTTON");
		Table contacts = table("contactsTable");
		assertEquals(1, contacts.size());
		// getContactCollection(1) returns the contacts of student 1, here only Marta.
		Contact marta = storage().getContactCollection(1).iterator().next();
		assertEquals("Marta Lopez 612345678", marta.getName() + " " + marta.getSurname1() + " " + marta.getSmsphone());

		CheckBox priority = (CheckBox) contacts.getItem(marta.getIdContact()).getItemProperty("priority").getValue();
		// The priority tick is sent the same way as on the Messages screen, through
		// changeVariables with state=true, and is stored at once.
		priority.changeVariables(priority, Collections.<String, Object> singletonMap("state", true));
		assertTrue(storage().getContact(marta.getIdContact()).isPriority());

		// Selecting a contact enables Edit and loads her values into the window's fields.
		contacts.setValue(marta.getIdContact());
		assertTrue(edit.isEnabled());
		assertEquals("Marta", field(w, TextField.class, locale.getString("STUDENTCONTACT_NAME")).getValue());
		type(w, "STUDENTCONTACT_PARENT", "Mother");
		edit.click();
		Contact edited = storage().getContact(marta.getIdContact());
		assertEquals("Mother", edited.getParent());
		assertTrue("the edit keeps the priority", edited.isPriority());
		contacts.setValue(marta.getIdContact());
		// "12" is not accepted as a phone number, so the edit leaves the stored number unchanged.
		type(w, "STUDENTCONTACT_SMSPHONE", "12");
		edit.click();
		assertEquals("an invalid phone is not saved", "612345678", storage().getContact(marta.getIdContact()).getSmsphone());

		contacts.setValue(marta.getIdContact());
		// Deleting the selected contact removes her from storage and from the table.
		click(w, "STUDENTSMANAGERLAYOUT_DELETEBUTTON");
		assertTrue(storage().getContactCollection(1).isEmpty());
		assertEquals(0, contacts.size());
	}
}
