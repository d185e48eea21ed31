/*
 * Drives the Reports tab (ReportLayout) as admin. report sets the report type, group or student,
 * term and dates, clicks Ok, then joins the text of every page of the PDF the window opened. The
 * data gives two students misses of types 1 to 4 over three class blocks, with dates on and just
 * outside the asked periods, so each test can work out the expected counts, marks and rows. One
 * test calls CreateCSV directly for the weekly CSV. The error test leaves one required field empty
 * per case and reads the notification shown instead of a PDF.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.vaadin.terminal.StreamResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Window;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.core.CreateCSV;
import org.talrenex.attendancemanager.screenlayouts.ReportLayout;

/**
 * The Reports tab: each of the six reports, asked for through the form, opens a PDF that names the
 * group or student and the period and shows the recorded misses.
 */
public class ReportsTabTest extends DatabaseTestCase {

	/**
	 * Set by the setup and replaced for each case of the error test; report reads both.
	 */
	private AttendancemanagerApplication app;
	private ReportLayout reports;

	/**
	 * Group 1A (tutor Tom Tutor): Ann and Bob; Monday 9-10 Maths and 10-11 History, Tuesday 9-10
	 * History, in the term Spring (March 2025). Ann: miss, excused and delay on 3/3-3/4, a miss and an
	 * excused miss on 3/10, an excused miss on 3/11 and a miss after the term; Bob: an expulsion on
	 * 3/3 and a miss on 3/4.
	 */
	@Before
	public void data() throws Exception {
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tutor',SHA1('pw'),'Tom Tutor')",
				"INSERT INTO term (name,start,end) VALUES ('Spring','2025-03-01','2025-03-31')",
				"INSERT INTO `group` (name,teacher_idteacher) VALUES ('1A',2)",
				"INSERT INTO student (surname1,surname2,name) VALUES ('Alpha','Avery','Ann'),('Brown','Bell','Bob')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1)",
				"INSERT INTO subject (name) VALUES ('Maths'),('History')",
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end)"
						+ " VALUES (1,2,1,1,2,'09:00','10:00'),(1,2,2,1,2,'10:00','11:00'),(1,2,2,1,3,'09:00','10:00')",
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (1,1,'2025-03-03',1),"
						+ "(1,2,'2025-03-03',2),(1,3,'2025-03-04',3),(1,1,'2025-03-10',1),"
						+ "(1,2,'2025-03-10',2),(1,3,'2025-03-11',2),(1,3,'2025-04-01',1),(2,1,'2025-03-03',4),(2,3,'2025-03-04',1)");
		app = login("admin", "admin");
		reports = all(app.getMainWindow(), ReportLayout.class).get(0);
	}

	/** Fills the form (null leaves a field as it is), clicks Ok and returns the PDF's text, or null when none opened. */
	private String report(int type, String who, String term, String start, String end) throws Exception {
		// Report 1 is selected by default, so only the other types are set.
		if (type != 1) { // report 1 is the form's default
			field(reports, AbstractSelect.class, locale.getString("REPORTSLAYOUT_REPORTCOMBOBOX_CAPTION")).setValue(type);
		}
		// Report 6 is about one student and uses the student combo; every other report uses the
		// group combo.
		choose(type == 6 ? "REPORTSLAYOUT_STUDENTCOMBOBOX_CAPTION" : "REPORTSLAYOUT_GROUPCOMBOBOX_CAPTION", who);
		choose("REPORTSLAYOUT_TERMCOMBOBOX_CAPTION", term);
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
		if (start != null) {
			field(reports, PopupDateField.class, locale.getString("REPORTSLAYOUT_STARTDATE_CAPTION")).setValue(ymd.parse(start));
		}
		if (end != null) {
			field(reports, PopupDateField.class, locale.getString("REPORTSLAYOUT_ENDDATE_CAPTION")).setValue(ymd.parse(end));
		}
		button(reports, "Ok").click();
		// An empty openList means the form refused the request, and null is returned.
		List<?> opened = member(app.getMainWindow(), "openList");
		if (opened.isEmpty()) {
			return null;
		}
		// remove(0) takes the PDF out of the list, so a later report in the same session is not
		// confused with this one.
		StreamResource pdf = member(opened.remove(0), "resource");
		PdfReader reader = new PdfReader(pdf.getStreamSource().getStream());
		String text = "";
		// PdfReader pages start at 1; pages are joined with newlines so a line is never glued to
		// the next page.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text += PdfTextExtractor.getTextFromPage(reader, page) + "\n";
		}
		return text;
	}

	/** Selects the item shown with that caption in the combo with that caption key (nothing when null). */
	private void choose(String key, String caption) {
		AbstractSelect combo = field(reports, AbstractSelect.class, locale.getString(key));
		// A null caption leaves the combo untouched. The tests use this for the term when dates
		// are given, and for the missing group or student in the error test.
		if (caption != null) {
			for (Object id : combo.getItemIds()) {
				if (caption.equals(combo.getItemCaption(id))) {
					combo.setValue(id);
					return;
				}
			}
			// A caption that is not offered fails the test here.
			throw new AssertionError("no " + caption);
		}
	}

	private static void contains(String text, String... lines) {
		for (String line : lines) {
			assertTrue("no \"" + line + "\" in:\n" + text, text.contains(line));
		}
	}

	@Test
	public void report1CountsEachTypePerStudentOverTheTerm() throws Exception {
		// Over Spring (3/1 to 3/31, printed M/D/YY), Ann has 2 misses (3/3, 3/10), 3 excused (3/3,
		// 3/10, 3/11), 1 delay (3/4) and no expulsions; her 4/1 miss is after the term. Bob has 1
		// miss (3/4) and 1 expulsion (3/3).
		String text = report(1, "1A", "Spring", null, null);
		contains(text, locale.getString("CREATEPDF_REPORT1_TITLE"), "Group: 1A", "Tutor: Tom Tutor", "Period: 3/1/25 - 3/31/25",
				"Alpha Avery Ann 2 3 1 0", "Brown Bell Bob 1 0 0 1");
	}

	@Test
	public void report2CountsPerStudentAndSubject() throws Exception {
		// Columns are misses, excused, delays, expulsions per subject. Ann's History (blocks 2 and
		// 3) has excused faults on 3/3, 3/10 and 3/11 and a delay on 3/4, while her Maths has
		// misses on 3/3 and 3/10. Bob has a History miss and a Maths expulsion.
		String text = report(2, "1A", null, "2025-03-03", "2025-03-11");
		contains(text, "Group: 1A", "Period: 3/3/25 - 3/11/25", "Alpha Avery, Ann History 0 3 1 0", "Maths 2 0 0 0",
				"Brown Bell, Bob History 1 0 0 0", "Maths 0 0 0 1");
	}

	@Test
	public void report3MarksEachClassblockOfEachDay() throws Exception {
		// In the week of 3/3 to 3/9, Ann is marked M (Monday Maths miss), E (Monday History
		// excused) and D (Tuesday delay), and Bob X (expulsion) and M (miss); the 3/10 faults are
		// outside.
		String text = report(3, "1A", null, "2025-03-03", "2025-03-09");
		contains(text, "Group: 1A", "Period: 3/3/25 - 3/9/25", "Monday - 3/3/25", "Tuesday -", "3/4/25", "Alpha Avery, Ann M E D",
				"Brown Bell, Bob X M");
		assertFalse(text.contains("3/10/25"));
	}

	@Test
	public void report4ListsEveryMiss() throws Exception {
		String text = report(4, "1A", null, "2025-03-04", "2025-03-10");
		contains(text, "Group: 1A", "Period: 3/4/25 - 3/10/25", "Alpha Avery, Ann 3/4/25 09:00:00-10:00:00 Tuesday History Delay",
				"Alpha Avery, Ann 3/10/25 09:00:00-10:00:00 Monday Maths Miss",
				"Alpha Avery, Ann 3/10/25 10:00:00-11:00:00 Monday History Excused", "Brown Bell, Bob 3/4/25 09:00:00-10:00:00 Tuesday History Miss");
		// Splitting on either name counts how often they occur: 3 of Ann's faults and 1 of Bob's
		// fall in 3/4 to 3/10, both ends included.
		assertEquals(4, text.split("Alpha Avery|Brown Bell").length - 1);
	}

	@Test
	public void report5MarksEachClassTimeOfEachDay() throws Exception {
		String text = report(5, "1A", null, "2025-03-03", "2025-03-04");
		// The same two days as report 3, so the marks match it: M E D for Ann and X M for Bob.
		contains(text, "Group: 1A", "Period: 3/3/25 - 3/4/25", "Alpha Avery, Ann M E D", "Brown Bell, Bob X M");
	}

	@Test
	public void report6ListsOneStudentsMissesWithTotalsOverTheTerm() throws Exception {
		String text = report(6, "Alpha Avery, Ann", "Spring", null, null);
		// The totals cover the term only, so Ann's 4/1 miss is left out. The row text here is
		// "Excused miss", while report 4 prints "Excused".
		contains(text, locale.getString("CREATEPDF_REPORT6_TITLE") + ": Alpha Avery, Ann", "Period: 3/1/25 - 3/31/25", "Misses: 2",
				"Excused misses: 3", "Delays: 1", "Expulsions: 0", "3/3/25 09:00:00-10:00:00 Monday Maths Miss",
				"3/11/25 09:00:00-10:00:00 Tuesday History Excused miss");
		assertFalse(text.contains("4/1/25"));
	}

	/** The weekly CSV has one row per student, each mark under its own day's classblock. */
	@Test
	public void weeklyCsvHasOneRowPerStudentUnderTheHeader() throws Exception {
		// Group 1 and the week starting Monday 3/3; lines are split on LF with an optional CR.
		String[] rows = new CreateCSV().createReport3(1, new SimpleDateFormat("yyyy-MM-dd").parse("2025-03-03"))
				.toString("UTF-8").split("\r?\n");
		// One header row plus one row per student of the group.
		assertEquals(3, rows.length);
		// Marks follow block order. Ann's Maths miss gives F, her Monday History excused fault J
		// and her Tuesday delay R. Bob's expulsion gives E, an empty cell where he has nothing,
		// and F for his miss.
		assertEquals("\"Alpha Avery ,Ann\",\"F\",\"J\",\"R\"", rows[1]);
		assertEquals("\"Brown Bell ,Bob\",\"E\",\"\",\"F\"", rows[2]);
	}

	@Test
	public void missingGroupStudentOrDateShowsItsError() throws Exception {
		// Each case gives the report type, group or student caption, start date, end date and the
		// key of the expected error; the term is always left empty.
		String[][] cases = { { "1", null, "2025-03-03", "2025-03-04", "REPORTSLAYOUT_INVALIDGROUPERROR_CAPTION" },
				{ "6", null, "2025-03-03", "2025-03-04", "REPORTSLAYOUT_INVALIDSTUDENTERROR_CAPTION" },
				{ "2", "1A", null, "2025-03-04", "REPORTSLAYOUT_INVALIDSTARTDATE_CAPTION" },
				{ "6", "Brown Bell, Bob", "2025-03-03", null, "REPORTSLAYOUT_INVALIDENDDATE_CAPTION" } };
		for (String[] c : cases) {
			// Each case logs in again and uses that session's tab, so fields set by the previous
			// case do not carry over and its notification is the first one shown.
			app = login("admin", "admin");
			reports = all(app.getMainWindow(), ReportLayout.class).get(0);
			// null means no PDF opened: the form stopped at the empty field.
			assertEquals(null, report(Integer.parseInt(c[0]), c[1], null, c[2], c[3]));
			List<Window.Notification> shown = member(app.getMainWindow(), "notifications");
			assertEquals(locale.getString(c[4]), shown.get(0).getCaption());
		}
	}
}
