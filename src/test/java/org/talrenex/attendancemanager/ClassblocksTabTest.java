/*
 * Exercises the administrator's classblock tab through a logged-in session. Each test calls open()
 * after any extra setup; open() stores one classblock, logs in, shows the tab and keeps its table.
 * click() presses a tab button and returns the child window by its caption, set() changes a select
 * inside a window's combos, and row() turns a stored classblock into one comparable line. Results
 * are checked both in the table and through storage.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Label;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.core.Classblock;
import org.talrenex.attendancemanager.screenlayouts.ClassblockManagerLayout;

/** The administrator's Classblocks tab: list, add, edit, delete, import from CSV, search by teacher. */
public class ClassblocksTabTest extends DatabaseTestCase {

	/**
	 * All three are set by open(), which every test calls before using them.
	 */
	private Window main;
	private ClassblockManagerLayout tab;
	private Table table;

	/** Teachers 2 Ann Smith, 3 Bob O'Brien; group 1A, subject Maths, term Now (around today). */
	@Before
	public void data() throws Exception {
		// The doubled quote is SQL escaping, so the stored name is Bob O'Brien.
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('ann',SHA1('pw'),'Ann Smith'),"
				+ "('bob',SHA1('pw'),'Bob O''Brien')", "INSERT INTO `group` (name) VALUES ('1A')",
				"INSERT INTO subject (name) VALUES ('Maths')", "INSERT INTO term (name,start,end) VALUES "
						+ "('Now',CURDATE() - INTERVAL 10 DAY,CURDATE() + INTERVAL 10 DAY)");
	}

	/** Logs in as admin, with id 1 (Ann, Monday 08:00-09:00) stored first, and opens the tab. */
	private void open() throws Exception {
		sql("INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
				+ " VALUES (1,2,1,1,2,'08:00','09:00')");
		main = login("admin", "admin").getMainWindow();
		tab = all(main, ClassblockManagerLayout.class).get(0);
		all(main, TabSheet.class).get(0).setSelectedTab(tab);
		// Reads the tab's private table field by name.
		table = member(tab, "classblocksTable");
	}

	/**
	 * Presses the button labelled by key, then returns the first child window whose caption is
	 * windowKey's text, or fails the test.
	 */
	private Window click(String key, String windowKey) {
		button(tab, locale.getString(key)).click();
		for (Window w : main.getChildWindows())
			if (locale.getString(windowKey).equals(w.getCaption()))
				return w;
		throw new AssertionError("no window " + windowKey);
	}

	private static void ok(Window w) {
		button(w, locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION")).click();
	}

	private static void set(Window w, String select, Object value) {
		((AbstractSelect) member(member(w, "combos"), select)).setValue(value);
	}

	/**
	 * Term, teacher, subject, group, day and start-end; for example, 1 3 1 1 3 10:15:00-11:45:00
	 * for the classblock added in listsAndAdds.
	 */
	private static String row(Classblock c) {
		return c.getIDTerm() + " " + c.getIDTeacher() + " " + c.getIDSubject() + " " + c.getIDgroup() + " "
				+ c.getDay_of_week() + " " + c.getStart() + "-" + c.getEnd();
	}

	@Test
	public void listsAndAdds() throws Exception {
		open();
		// Reads the seven visible columns of item 1 in display order; day_of_week 2 is shown as
		// Monday, and times keep their seconds.
		Object[] shown = new Object[7];
		int i = 0;
		for (Object p : table.getVisibleColumns())
			shown[i++] = table.getItem(1).getItemProperty(p).getValue();
		assertEquals("[Ann Smith, Now, 1A, Maths, 08:00:00, 09:00:00, Monday]", Arrays.toString(shown));
		// Term, subject and group are left untouched in the new window and are stored as 1, the
		// only row of each.
		Window w = click("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION", "CLASSBLOCKMANAGERLAYOUT_NEWCLASSBLOCKWINDOW_CAPTION");
		set(w, "dayofweek", 3);
		set(w, "teachers", 3);
		set(w, "hourStart", "10");
		set(w, "minuteStart", "15");
		set(w, "hourEnd", "11");
		set(w, "minuteEnd", "45");
		ok(w);
		assertEquals(2, table.size());
		// The new classblock, id 2, is selected after it is added.
		assertEquals(2, table.getValue());
		assertEquals("1 3 1 1 3 10:15:00-11:45:00", row(AttendancemanagerApplication.storage.getClassblock(2)));
	}

	@Test
	public void editsKeepingUntouchedValues() throws Exception {
		open();
		table.setValue(1);
		Window w = click("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION", "CLASSBLOCKMANAGERLAYOUT_EDITCLASSBLOCKWINDOW_CAPTION");
		set(w, "teachers", 3);
		set(w, "minuteEnd", "30");
		ok(w);
		// Only the teacher and the end minute change; term, subject, group, day and start keep
		// their values, so 09:00 becomes 09:30.
		assertEquals("1 3 1 1 2 08:00:00-09:30:00", row(AttendancemanagerApplication.storage.getClassblock(1)));
		// The table row shows the new teacher's name without reopening the tab.
		assertEquals("Bob O'Brien", table.getItem(1).getItemProperty("teachername").getValue());
	}

	@Test
	public void deletes() throws Exception {
		open();
		table.setValue(1);
		ok(click("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION", "CLASSBLOCKMANAGERLAYOUT_DELETECLASSBLOCKWINDOW_CAPTION"));
		assertEquals(0, table.size());
		// After the delete, storage returns null for id 1.
		assertEquals(null, AttendancemanagerApplication.storage.getClassblock(1));
	}

	/** Uploads the CSV through the import window's Upload, as Vaadin does when a file arrives. */
	private void importCsv(String csv) throws Exception {
		// Opens a new import window each time and puts the header row in front of the given rows.
		Window w = click("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION",
				"CLASSBLOCKMANAGERLAYOUT_IMPORTCLASSBLOCKWINDOW_CAPTION");
		upload(all(w, Upload.class).get(0), "cb.csv", "text/csv",
				("Day,Period,Students Sets,Subject,Teachers\n" + csv).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void importsGoodRowsAndCountsUnknownTeacherFailed() throws Exception {
		open();
		// Friday is stored as day 6 in classblock 2. The Nobody Here row fails for its unknown
		// teacher and the Sunday row is stored, so the table holds the opened classblock plus two.
		importCsv("Friday,12:30-13:30,1A,Maths,Bob O'Brien\nTuesday,10:00-11:00,1A,Maths,Nobody Here\n"
				+ "Sunday,07:05-07:55,1A,Maths,Ann Smith\n");
		assertEquals(3, table.size());
		assertEquals("1 3 1 1 6 12:30:00-13:30:00", row(AttendancemanagerApplication.storage.getClassblock(2)));
		// Reads the window's private notification list; the last entry is the import's result,
		// with 2 rows stored and 1 failed.
		List<Window.Notification> shown = member(main, "notifications");
		String text = shown.get(shown.size() - 1).getDescription();
		assertTrue(text, text.contains(" 2 " + locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE")));
		assertTrue(text, text.contains(" 1 " + locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE")));
	}

	@Test
	public void importedRowsGoToTodaysTermElseLatestStart() throws Exception {
		// Past and Future become terms 2 and 3. On the first import only term 1 covers today, so
		// the row goes there. After term 1 is moved into the past, no term covers today, and the
		// row goes to Future, the term with the latest start.
		sql("INSERT INTO term (name,start,end) VALUES ('Past','2000-01-01','2000-06-30'),"
				+ "('Future','2099-01-01','2099-06-30')");
		open();
		importCsv("Monday,08:00-09:00,1A,Maths,Ann Smith\n");
		assertEquals(1, AttendancemanagerApplication.storage.getClassblock(2).getIDTerm());
		sql("UPDATE term SET start='2001-01-01',end='2001-06-30' WHERE idterm=1");
		importCsv("Monday,08:00-09:00,1A,Maths,Ann Smith\n");
		assertEquals(3, AttendancemanagerApplication.storage.getClassblock(3).getIDTerm());
	}

	/** Searches in a fresh search window; returns the teacher names found, or null when none. */
	private String search(String text) {
		// Each search opens its own window, found by caption through click().
		Window w = click("GROUPMANAGERLAYOUT_SEARCHBUTTON_CAPTION",
				"CLASSBLOCKMANAGERLAYOUT_SEACRHCLASSBLOCKWINDOW_CAPTION");
		field(w, TextField.class, locale.getString("CLASSBLOCKMANAGERLAYOUT_TEACHER_SEARCH")).setValue(text);
		ok(w);
		Table found = all(w, Table.class).get(0);
		boolean none = all(w, Label.class).get(0).isVisible();
		// Removed before returning, so the next click() cannot return this old window by the same
		// caption.
		main.removeWindow(w);
		// Exactly one of the no-result label and the result table is visible.
		assertTrue(none != found.isVisible());
		if (none)
			return null;
		String names = "";
		for (Object id : found.getItemIds())
			names += found.getItem(id).getItemProperty("teachername").getValue() + ";";
		return names;
	}

	@Test
	public void searchesByTeacherName() throws Exception {
		open();
		// A second classblock, for Bob, so the search has two teachers to tell apart.
		sql("INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
				+ " VALUES (1,3,1,1,3,'10:00','11:00')");
		// The lowercase text finds Ann Smith, so the match ignores case, and only her classblock
		// is returned.
		assertEquals("Ann Smith;", search("smith"));
		// No teacher matches, so the label shows and search returns null.
		assertEquals(null, search("Carol"));
		// a quote in the text is only a value
		assertEquals("Bob O'Brien;", search("O'Brien"));
	}
}
