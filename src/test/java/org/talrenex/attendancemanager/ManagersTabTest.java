/*
 * Drives the administrator's teacher, term and subject tabs through their add, edit, delete and
 * CSV import dialogs. Results are checked by logging in as the edited teacher or by reading
 * storage directly. tab must run first: it logs in, keeps that application in app, and returns the
 * first screen of the requested type. win, the fill helpers and upload all act on dialogs of that
 * application's main window. Later login calls build separate applications and leave app alone,
 * which the notification test uses to compare two sessions.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Table;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.talrenex.attendancemanager.core.Subject;
import org.talrenex.attendancemanager.core.Teacher;
import org.talrenex.attendancemanager.core.Term;
import org.talrenex.attendancemanager.screenlayouts.SubjectManagerLayout;
import org.talrenex.attendancemanager.screenlayouts.TeachersManagerLayout;
import org.talrenex.attendancemanager.screenlayouts.TermManagerLayout;

/**
 * The administrator's Teachers, Terms and Subjects tabs, driven through AdminLayout as a user would.
 */
public class ManagersTabTest extends DatabaseTestCase {

	/**
	 * Parses the dates typed into term forms and formats stored term dates in terms, so both sides
	 * of a comparison use year-month-day.
	 */
	private static final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Null until tab runs, then read by win, upload and the notification test.
	 */
	private AttendancemanagerApplication app;

	@Test
	public void teachersAddEditDeleteImport() throws Exception {
		TeachersManagerLayout tab = tab(TeachersManagerLayout.class);
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		fillTeacher("Ana Ruiz", "ana", "pw1");
		set(win(), "GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL", "ana@school.org");
		set(win(), "TEACHERSMANAGERLAYOUT_TEACHERTABLE_ADMINCOLUMN", true);
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		// A fresh login as the new teacher confirms the stored password, admin flag and email
		// through the returned user.
		Teacher ana = login("ana", "pw1").user;
		assertTrue(ana.getAdmin());
		assertEquals("ana@school.org", ana.getEmail());

		// After saving, the table's selection is the new teacher's id, and the following edit and
		// delete act on it.
		assertEquals(ana.getID(), table(tab).getValue());
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		fillTeacher("Ana R. Ruiz", "ana", "pw2");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("Ana R. Ruiz", login("ana", "pw2").user.getFullname());

		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		// Deleting the selected teacher makes its login fail, so the returned user is null.
		assertNull(login("ana", "pw2").user);

		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		// The second CSV row reuses the admin login and is refused. The table therefore lists only
		// the administrator and the imported teacher, in that order.
		upload("login,password,fullname,email\nbob,pb,Bob Bell,bob@school.org\nadmin,px,Second Admin,a@school.org\n");
		assertEquals("Bob Bell", login("bob", "pb").user.getFullname());
		assertEquals("[Administrator, Bob Bell]", column(tab, "fullname").toString());
	}

	@Test
	public void takenLoginRefusedOnAddAndOnEditOfAnother() throws Exception {
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('bob',SHA1('pb'),'Bob Bell')");
		TeachersManagerLayout tab = tab(TeachersManagerLayout.class);
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		fillTeacher("Other Bob", "bob", "pw");
		// A taken login keeps the dialog open, and cancel closes it. Otherwise win would fail,
		// because it demands exactly one open window.
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION");
		table(tab).setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		set(win(), "LOGINLAYOUT_LOGINFORM_LOGINCAPTION", "bob");
		// Changing teacher 1's login to the taken one is refused as well. The dialog stays open,
		// two teachers remain, and admin can still log in.
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		win();
		assertEquals(2, AttendancemanagerApplication.storage.allTeachers().size());
		assertNotNull(login("admin", "admin").user);
	}

	@Test
	public void unchangedPasswordKeptOnEdit() throws Exception {
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('bob',SHA1('pb'),'Bob Bell')");
		TeachersManagerLayout tab = tab(TeachersManagerLayout.class);
		table(tab).setValue(2);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", "Robert Bell");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("Robert Bell", login("bob", "pb").user.getFullname());
	}

	@Test
	public void termsAddEditDeleteImport() throws Exception {
		TermManagerLayout tab = tab(TermManagerLayout.class);
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		fillTerm("Autumn", "first", "2024-09-01", "2024-12-20");
		assertEquals("[Autumn first 2024-09-01 2024-12-20]", terms());

		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		// An empty comment prints as nothing between the name and the dates, hence the two spaces.
		fillTerm("Fall", "", "2024-09-02", "2024-12-21");
		assertEquals("[Fall  2024-09-02 2024-12-21]", terms());

		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("[]", terms());

		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		// Import reads dates as month/day/year. The row whose start date is written year-first is
		// skipped, and the other two rows are stored and listed in file order.
		upload("name,comment,start,end\nSpring,second,1/8/25,3/28/25\nSummer,bad,2025-04-01,6/20/25\nAutumn,third,9/1/25,12/19/25\n");
		assertEquals("[Spring second 2025-01-08 2025-03-28, Autumn third 2025-09-01 2025-12-19]", terms());
		assertEquals("[Spring, Autumn]", column(tab, "name").toString());
	}

	@Test
	public void termWithoutCommentEditedLeavingCommentAlone() throws Exception {
		sql("INSERT INTO term (name,start,end) VALUES ('Autumn','2024-09-01','2024-12-20')");
		TermManagerLayout tab = tab(TermManagerLayout.class);
		table(tab).setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", "Fall");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		// terms prints a null comment and an empty one alike, so this checks only the new name and
		// the unchanged dates.
		assertEquals("[Fall  2024-09-01 2024-12-20]", terms());
	}

	@Test
	public void deletingTermUsedByClassblockIsRefused() throws Exception {
		sql("INSERT INTO term (name,start,end) VALUES ('Autumn','2024-09-01','2024-12-20')",
				"INSERT INTO subject (name) VALUES ('Maths')", "INSERT INTO `group` (name) VALUES ('1A')",
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,"
						+ "start,end) VALUES (1,1,1,1,2,'08:00','09:00')");
		TermManagerLayout tab = tab(TermManagerLayout.class);
		table(tab).setValue(1);
		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		// Term 1 is used by a class block, so confirming the delete leaves it both in storage and
		// in the table.
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("[Autumn  2024-09-01 2024-12-20]", terms());
		assertEquals("[Autumn]", column(tab, "name").toString());
	}

	@Test
	public void subjectsAddEditDeleteImport() throws Exception {
		SubjectManagerLayout tab = tab(SubjectManagerLayout.class);
		click(tab, "GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION");
		fillSubject("Maths", "algebra");
		assertEquals("[Maths algebra]", subjects());

		click(tab, "GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION");
		fillSubject("Mathematics", "");
		// subjects prints the comment as it is, so the trailing space shows the cleared comment
		// was stored as an empty string and not as null.
		assertEquals("[Mathematics ]", subjects());

		click(tab, "GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION");
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
		assertEquals("[]", subjects());

		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		// The second History row repeats a name already imported and is dropped, so only the first
		// row's comment is kept.
		upload("name,comment\nHistory,wars\nHistory,twice\n");
		assertEquals("[History wars]", subjects());
		assertEquals("[History]", column(tab, "name").toString());
	}

	/** A CSV file that the browser calls application/vnd.ms-excel is imported, and only its session is told. */
	@Test
	public void csvImportTakesExcelTypeAndTellsOnlyItsSession() throws Exception {
		SubjectManagerLayout tab = tab(SubjectManagerLayout.class);
		// A second admin session is opened before the upload. The notification reaches only app's
		// window, whose list ends with one entry, while the other window's list stays null.
		Window other = login("admin", "admin").getMainWindow();
		click(tab, "GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION");
		upload(all(win(), Upload.class).get(0), "data.csv", "application/vnd.ms-excel",
				"name,comment\nHistory,wars\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("[History wars]", subjects());
		assertEquals(1, ((List<?>) member(app.getMainWindow(), "notifications")).size());
		assertNull(member(other, "notifications"));
	}

	/** Logs in as admin and returns the screen of that tab. */
	private <T extends Component> T tab(Class<T> type) {
		app = login("admin", "admin");
		return all(app.getMainWindow(), type).get(0);
	}

	/** The one window open over the main window. */
	private Window win() {
		// Fails unless exactly one dialog is open. This also checks that earlier steps closed or
		// kept their dialogs as expected.
		assertEquals(1, app.getMainWindow().getChildWindows().size());
		return app.getMainWindow().getChildWindows().iterator().next();
	}

	private static void click(Component root, String key) {
		button(root, locale.getString(key)).click();
	}

	private static void set(Component root, String key, Object value) {
		field(root, AbstractField.class, locale.getString(key)).setValue(value);
	}

	private static Table table(Component tab) {
		// Each tab screen's list is taken to be the first Table that all finds in it.
		return all(tab, Table.class).get(0);
	}

	private static List<Object> column(Component tab, String property) {
		// Collects one property's values in item-id order, to check what the table shows rather
		// than what storage holds.
		List<Object> values = new ArrayList<Object>();
		for (Object id : table(tab).getItemIds()) {
			values.add(table(tab).getItem(id).getItemProperty(property).getValue());
		}
		return values;
	}

	/**
	 * The password is typed into both the password field and its check field.
	 */
	private void fillTeacher(String fullname, String login, String password) {
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", fullname);
		set(win(), "LOGINLAYOUT_LOGINFORM_LOGINCAPTION", login);
		set(win(), "LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION", password);
		set(win(), "TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDCHECKCAPTION", password);
	}

	private void fillTerm(String name, String comment, String start, String end) throws Exception {
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", name);
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT", comment);
		set(win(), "TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN", ymd.parse(start));
		set(win(), "TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN", ymd.parse(end));
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
	}

	private void fillSubject(String name, String comment) {
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_NAME", name);
		set(win(), "GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT", comment);
		click(win(), "GROUPMANAGERLAYOUT_BUTTONOK_CAPTION");
	}

	/** Sends the CSV through the open import window's Upload, as Vaadin's stream variable does. */
	private void upload(String csv) throws Exception {
		// After a successful upload the import dialog must have closed itself.
		upload(all(win(), Upload.class).get(0), "data.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8));
		assertTrue(app.getMainWindow().getChildWindows().isEmpty());
	}

	private static String terms() {
		List<String> terms = new ArrayList<String>();
		for (Term t : AttendancemanagerApplication.storage.allTerms()) {
			// Dates go through ymd, and a null comment is printed as an empty string.
			terms.add(t.getName() + " " + (t.getComment() == null ? "" : t.getComment()) + " " + ymd.format(t.getStart())
					+ " " + ymd.format(t.getEnd()));
		}
		return terms.toString();
	}

	private static String subjects() {
		List<String> subjects = new ArrayList<String>();
		for (Subject s : AttendancemanagerApplication.storage.allSubjects()) {
			subjects.add(s.getName() + " " + s.getComment());
		}
		return subjects.toString();
	}
}
