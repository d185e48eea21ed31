/*
 * Drives TeacherMainLayout through logged-in sessions against a timetable built on today's
 * weekday, so the layout's default date finds it. One test records types, saves, logs in again and
 * checks what comes back from storage. The other checks that the admin's layout lists every
 * teacher's classblocks of the day.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;

import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Table;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.talrenex.attendancemanager.core.Classblock;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.screenlayouts.TeacherMainLayout;

public class AttendanceTabTest extends DatabaseTestCase {

	/**
	 * Calendar counts Sunday as 1 through Saturday as 7, and the classblocks' day_of_week is
	 * compared against it below.
	 */
	private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

	@Before
	public void timetable() throws Exception {
		// tea and oth are the classblocks' teachers 2 and 3. The third classblock sits on the next
		// weekday, where today % 7 + 1 turns Saturday's 7 into Sunday's 1. Carla already has a
		// type 2 miss in tea's classblock today.
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tea',SHA1('pw'),'Tea Cher'),('oth',SHA1('pw'),'Oth Er')",
				"INSERT INTO term (name,start,end) VALUES ('Now',CURDATE()-INTERVAL 30 DAY,CURDATE()+INTERVAL 30 DAY)",
				"INSERT INTO subject (name) VALUES ('Maths')", "INSERT INTO `group` (name) VALUES ('1A')",
				"INSERT INTO student (surname1,surname2,name) VALUES ('Alba','Ruiz','Ana'),('Bosch','Vidal','Biel'),('Coll','Mas','Carla')",
				"INSERT INTO student_has_group VALUES (1,1),(2,1),(3,1)",
				// today's classblocks of each teacher, and one of the first teacher on another weekday
				"INSERT INTO classblock (term_idterm,teacher_idteacher,subject_idsubject,group_idgroup,day_of_week,start,end) VALUES "
						+ "(1,2,1,1," + today + ",'08:00','09:00'),(1,3,1,1," + today + ",'10:00','11:00'),(1,2,1,1,"
						+ (today % 7 + 1) + ",'08:00','09:00')",
				"INSERT INTO miss (student_idstudent,classblock_idclassblock,date,type) VALUES (3,1,CURDATE(),2)");
	}

	/**
	 * Reads the layout's private table field by name.
	 */
	private static Table table(TeacherMainLayout screen, String name) {
		return member(screen, name);
	}

	/**
	 * Returns the type select of the row whose Student has the given id, and fails the test when
	 * there is none.
	 */
	private static NativeSelect type(Table students, int idstudent) {
		for (Object s : students.getItemIds()) {
			if (((Student) s).getID() == idstudent) {
				return (NativeSelect) students.getItem(s).getItemProperty("type").getValue();
			}
		}
		throw new AssertionError("no student " + idstudent);
	}

	@Test
	public void teacherRecordsMissAndDelay() throws Exception {
		TeacherMainLayout screen = all(login("tea", "pw").getMainWindow(), TeacherMainLayout.class).get(0);
		Table classblocks = table(screen, "classblocksTable");
		// Lists only tea's classblock of today, not oth's and not the one on another weekday.
		assertEquals(1, classblocks.size());
		// Selecting the row fires the listener that fills the student table.
		classblocks.setValue(classblocks.getItemIds().iterator().next());
		Table students = table(screen, "studentsTable");
		type(students, 1).setValue(1);
		type(students, 2).setValue(3);
		button(screen, locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION")).click();

		// A fresh login builds a new layout, so the values below are reloaded from storage rather
		// than left in the old components.
		screen = all(login("tea", "pw").getMainWindow(), TeacherMainLayout.class).get(0);
		classblocks = table(screen, "classblocksTable");
		classblocks.setValue(classblocks.getItemIds().iterator().next());
		students = table(screen, "studentsTable");
		assertEquals(1, type(students, 1).getValue());
		assertEquals(3, type(students, 2).getValue());
		// the excused miss stays excused when the teacher leaves it as it is
		assertEquals(2, type(students, 3).getValue());
		assertEquals(2, AttendancemanagerApplication.storage.getStudentMisses(3, 1, new Date()).get(0).getType());

		// After being set back to 0 and saved, Ana's miss is gone from storage.
		type(students, 1).setValue(0);
		button(screen, locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION")).click();
		assertEquals(0, AttendancemanagerApplication.storage.getStudentMisses(1, 1, new Date()).size());
	}

	@Test
	public void adminSeesEveryTeachersClassblocksOfTheDay() {
		TeacherMainLayout screen = all(login("admin", "admin").getMainWindow(), TeacherMainLayout.class).get(0);
		Table classblocks = table(screen, "classblocksTable");
		// Both teachers' classblocks of today, and not the one on the next weekday.
		assertEquals(2, classblocks.size());
		for (Object cb : classblocks.getItemIds()) {
			assertEquals(today, ((Classblock) cb).getDay_of_week());
		}
	}
}
