/*
 * Checks the justify-misses screen against seeded data: two teachers, two terms, two groups
 * holding three students, and seven absence rows. Tests filter the lists and move rows between the
 * miss and excused tables, whose item ids are the miss ids. adminScreen logs in as administrator
 * and selects the tab. rows compares both tables at once with the sorted id sets that ids builds.
 * The tutor test logs in as the teacher of group 1 and checks what that login is limited to.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.Table;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.screenlayouts.JustifyMissesLayout;

public class JustifyTabTest extends DatabaseTestCase {

	@Before
	public void misses() throws Exception {
		// Teacher 2 tutors group 1, and teacher 3 teaches both class blocks: block 1 for group 1
		// and block 2 for group 2. The first term holds misses 1 to 3 and delay 7, and the second
		// term holds rows 4 to 6.
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tut',SHA1('pw'),'Tu Tor'),('tea',SHA1('pw'),'Tea Cher')",
				"INSERT INTO term (name,start,end) VALUES ('T1','2024-01-01','2024-01-31'),('T2','2024-02-01','2024-02-29')",
				"INSERT INTO subject (name) VALUES ('Maths')",
				"INSERT INTO `group` (name,teacher_idteacher) VALUES ('1A',2),('1B',NULL)",
				"INSERT INTO student (surname1,surname2,name) VALUES ('Alba','Ruiz','Ana'),('Bosch','Vidal','Biel'),('Coll','Mas','Carla')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(3,2)",
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end) "
						+ "VALUES (1,3,1,1,4,'08:00','09:00'),(1,3,1,2,4,'09:00','10:00')",
				// ids 1-4 misses, 5-6 excused, 7 a delay that neither list shows
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (1,1,'2024-01-10',1),"
						+ "(2,1,'2024-01-10',1),(3,2,'2024-01-10',1),(1,1,'2024-02-07',1),(3,2,'2024-02-07',2),"
						+ "(2,1,'2024-02-07',2),(2,1,'2024-01-10',3)");
	}

	/** The justify tab of the administrator, selected in its tab sheet as a user does. */
	private static JustifyMissesLayout adminScreen() {
		AttendancemanagerApplication app = login("admin", "admin");
		JustifyMissesLayout screen = all(app.getMainWindow(), JustifyMissesLayout.class).get(0);
		all(app.getMainWindow(), TabSheet.class).get(0).setSelectedTab(screen);
		return screen;
	}

	private static Set<Integer> ids(Integer... ids) {
		return new TreeSet<Integer>(Arrays.asList(ids));
	}

	private static void rows(JustifyMissesLayout screen, Set<Integer> misses, Set<Integer> excused) {
		assertEquals(misses, new TreeSet<Object>(((Table) member(screen, "missTable")).getItemIds()));
		assertEquals(excused, new TreeSet<Object>(((Table) member(screen, "excusedTable")).getItemIds()));
	}

	private static ComboBox combo(JustifyMissesLayout screen, String key) {
		return field(screen, ComboBox.class, locale.getString(key));
	}

	@Test
	public void adminFiltersByGroupStudentTermAndDates() throws Exception {
		JustifyMissesLayout screen = adminScreen();
		// Unfiltered, every miss and excused row shows. Choosing group 1 drops student 3's rows 3
		// and 5.
		rows(screen, ids(1, 2, 3, 4), ids(5, 6));
		combo(screen, "GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION").setValue(1);
		rows(screen, ids(1, 2, 4), ids(6));
		ComboBox students = combo(screen, "STUDENTSMANAGERLAYOUT_STUDENTSPANEL_CAPTION");
		// The student combo offers 0 as its no-student choice, plus only the two students of group
		// 1.
		assertEquals(new HashSet<Object>(Arrays.asList(0, 1, 2)), new HashSet<Object>(students.getItemIds()));
		students.setValue(1);
		rows(screen, ids(1, 4), ids());
		// With student 1 chosen the excused table is empty, and its select-all button is disabled.
		assertFalse(((Button) member(screen, "selectallExcusedButton")).isEnabled());
		combo(screen, "TERMMANAGERLAYOUT_TERMSPANEL_CAPTION").setValue(1);
		rows(screen, ids(1), ids());

		// Setting the group back to 0 also drops the student filter, since rows of students 2 and
		// 3 reappear. The term filter still keeps only first-term rows 1 to 3.
		combo(screen, "GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION").setValue(0);
		rows(screen, ids(1, 2, 3), ids());
		field(screen, com.vaadin.ui.OptionGroup.class, locale.getString("JUSTIFIEDMISSESLAYOUT_OPTION_CAPTION"))
				.setValue(locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYDATE_CAPTION"));
		// Choosing the by-date option disables the term combo. A date range covering the second
		// term then yields miss 4 and excused rows 5 and 6.
		assertFalse(combo(screen, "TERMMANAGERLAYOUT_TERMSPANEL_CAPTION").isEnabled());
		field(screen, com.vaadin.ui.PopupDateField.class, locale.getString("REPORTSLAYOUT_STARTDATE_CAPTION"))
				.setValue(AttendancemanagerApplication.df.parse("2/1/24"));
		field(screen, com.vaadin.ui.PopupDateField.class, locale.getString("REPORTSLAYOUT_ENDDATE_CAPTION"))
				.setValue(AttendancemanagerApplication.df.parse("2/29/24"));
		rows(screen, ids(4), ids(5, 6));
	}

	@Test
	public void adminJustifiesTwoAndUnjustifiesOne() throws Exception {
		JustifyMissesLayout screen = adminScreen();
		Table misses = member(screen, "missTable");
		misses.setValue(ids(1, 2));
		// These buttons have no caption and are found by their description. Justifying misses 1
		// and 2 moves them to the excused table, and unjustifying 5 moves it back.
		button(screen, locale.getString("JUSTIFIEDMISSESLAYOUT_TOEXCUSED_DESCRIPTION")).click();
		rows(screen, ids(3, 4), ids(1, 2, 5, 6));
		Table excused = member(screen, "excusedTable");
		excused.setValue(ids(5));
		button(screen, locale.getString("JUSTIFIEDMISSESLAYOUT_TOMISS_DESCRIPTION")).click();
		rows(screen, ids(3, 4, 5), ids(1, 2, 6));

		// the database and the per-student report agree with the lists; the delay is left as it is
		int[][] counts = { { 1, 1, 1 }, { 2, 0, 2 }, { 3, 2, 0 } };
		// Each row of counts is indexed by idstudent minus 1 and holds the student id, then the
		// expected miss and excused counts. Student 1 keeps miss 4 and has 1 excused. Student 2
		// has no miss left and 2 excused. Student 3 has misses 3 and 5. Only student 2 has the
		// delay, and groups 1 and 2 together cover every student over the widest date range.
		for (int group = 1; group <= 2; group++) {
			ResultSet rs = AttendancemanagerApplication.storage.studentReport1(group, Constants.MIN_DATE, Constants.MAX_DATE);
			while (rs.next()) {
				int[] c = counts[rs.getInt("idstudent") - 1];
				assertEquals(c[1], rs.getInt("misscount"));
				assertEquals(c[2], rs.getInt("excusedcount"));
				assertEquals(c[0] == 2 ? 1 : 0, rs.getInt("delaycount"));
			}
			rs.close();
		}
	}

	@Test
	public void selectAllAndNone() {
		JustifyMissesLayout screen = adminScreen();
		Table misses = member(screen, "missTable");
		Button justify = button(screen, locale.getString("JUSTIFIEDMISSESLAYOUT_TOEXCUSED_DESCRIPTION"));
		// The justify button follows the selection. It starts disabled, select-all picks every
		// miss id and enables it, and deselect-all empties the set and disables it again.
		assertFalse(justify.isEnabled());
		((Button) member(screen, "selectallMissButton")).click();
		assertEquals(ids(1, 2, 3, 4), new TreeSet<Object>((Set<?>) misses.getValue()));
		assertTrue(justify.isEnabled());
		((Button) member(screen, "deselectallMissButton")).click();
		assertTrue(((Set<?>) misses.getValue()).isEmpty());
		assertFalse(justify.isEnabled());

		Table excused = member(screen, "excusedTable");
		((Button) member(screen, "selectallExcusedButton")).click();
		assertEquals(ids(5, 6), new TreeSet<Object>((Set<?>) excused.getValue()));
		assertTrue(button(screen, locale.getString("JUSTIFIEDMISSESLAYOUT_TOMISS_DESCRIPTION")).isEnabled());
		((Button) member(screen, "deselectallExcusedButton")).click();
		assertTrue(((Set<?>) excused.getValue()).isEmpty());
	}

	@Test
	public void tutorSeesOnlyOwnGroup() {
		// This screen is never selected in the tab sheet, yet its tables already hold only the
		// rows of group 1, the tutor's group.
		JustifyMissesLayout screen = all(login("tut", "pw").getMainWindow(), JustifyMissesLayout.class).get(0);
		rows(screen, ids(1, 2, 4), ids(6));
		// The tutor's combos offer only the 0 choice, group 1 and that group's students 1 and 2.
		assertEquals(new HashSet<Object>(Arrays.asList(0, 1)),
				new HashSet<Object>(combo(screen, "GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION").getItemIds()));
		assertEquals(new HashSet<Object>(Arrays.asList(0, 1, 2)),
				new HashSet<Object>(combo(screen, "STUDENTSMANAGERLAYOUT_STUDENTSPANEL_CAPTION").getItemIds()));
		// a teacher who tutors no group has no justify tab
		assertTrue(all(login("tea", "pw").getMainWindow(), JustifyMissesLayout.class).isEmpty());
	}
}
