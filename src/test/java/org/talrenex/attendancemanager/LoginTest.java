/*
 * Checks what each kind of login gets. The administrator gets the full tab sheet, a tutor and a
 * teacher who tutors no group get smaller tab sets, and a wrong password keeps the login form.
 * Screens swapped out of the main window and back keep the same component count.
 */
package org.talrenex.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.junit.Test;
import org.talrenex.attendancemanager.screenlayouts.AdminLayout;
import org.talrenex.attendancemanager.screenlayouts.TeacherTabsLayout;

public class LoginTest extends DatabaseTestCase {

	@Test
	public void administratorGetsEveryTab() {
		AttendancemanagerApplication app = login("admin", "admin");
		assertEquals("admin", app.user.getLogin());
		assertTrue(app.getMainWindow().getContent() instanceof AdminLayout);
		// The first TabSheet in the window holds the tabs, so its component count is the number of
		// tabs.
		assertEquals(11, all(app.getMainWindow(), TabSheet.class).get(0).getComponentCount());
	}

	@Test
	public void tutorGetsFiveTabsOtherTeachersTwo() throws Exception {
		// The inserted teachers get ids 2 and 3 after the schema's administrator, so the group
		// makes only the first of them a tutor.
		sql("INSERT INTO teacher (login,password,fullname) VALUES ('tutor',SHA1('pw'),'Tom Tutor'),('plain',SHA1('pw'),'Pat Plain')",
				"INSERT INTO `group` (name,teacher_idteacher) VALUES ('1A',2)");
		AttendancemanagerApplication app = login("tutor", "pw");
		assertTrue(app.getMainWindow().getContent() instanceof TeacherTabsLayout);
		assertEquals(5, all(app.getMainWindow(), TabSheet.class).get(0).getComponentCount());
		app = login("plain", "pw");
		assertEquals(2, all(app.getMainWindow(), TabSheet.class).get(0).getComponentCount());
	}

	/** The login screen and the administrator's tabs, detached and attached again, are not built twice. */
	@Test
	public void reattachedScreensAreNotBuiltAgain() {
		AttendancemanagerApplication app = new AttendancemanagerApplication();
		app.init();
		for (Window main : new Window[] { app.getMainWindow(), login("admin", "admin").getMainWindow() }) {
			ComponentContainer screen = main.getContent();
			// The count covers every component that all finds under the window. Comparing it
			// before and after the swap shows whether attaching again added components.
			int components = all(main, Component.class).size();
			main.setContent(new VerticalLayout());
			main.setContent(screen);
			assertEquals(components, all(main, Component.class).size());
		}
	}

	@Test
	public void wrongPasswordStaysOnLoginForm() {
		AttendancemanagerApplication app = login("admin", "wrong");
		assertNull(app.user);
		// button throws AssertionError when no login button is found, so this call is itself the
		// check that the login form is still shown.
		button(app.getMainWindow(), locale.getString("LOGINLAYOUT_LOGINFORM_LOGINBUTTON"));
	}
}
