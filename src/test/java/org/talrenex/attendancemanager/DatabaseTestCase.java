package org.talrenex.attendancemanager;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;
import com.vaadin.ui.Form;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Before;

/**
 * Base of the tests: each test starts on a database holding the schema alone (with its
 * administrator), and finds the components of the screens the way a user sees them.
 */
public abstract class DatabaseTestCase {

	protected static final ResourceBundle locale = AttendancemanagerApplication.locale;

	static {
		// Mailer sends through the JVM's default mail session on the system properties (with
		// mail.smtp.port from pom.xml); GreenMail's helpers would otherwise create it first.
		javax.mail.Session.getDefaultInstance(System.getProperties(), null);
	}

	@Before
	public void loadSchema() throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
		String schema;
		try (InputStream in = getClass().getResourceAsStream("/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = DriverManager.getConnection(rb.getString("db_url") + "?allowMultiQueries=true",
				rb.getString("db_user"), rb.getString("db_password")); Statement s = c.createStatement()) {
			s.execute(schema);
		}
	}

	/** Runs SQL on the test database, for data a screen does not make. */
	protected static void sql(String... statements) throws Exception {
		ResourceBundle rb = ResourceBundle.getBundle("AttendanceManager");
		try (Connection c = DriverManager.getConnection(rb.getString("db_url"), rb.getString("db_user"),
				rb.getString("db_password")); Statement s = c.createStatement()) {
			for (String statement : statements) {
				s.execute(statement);
			}
		}
	}

	/** A started application, logged in through its own login form. */
	protected static AttendancemanagerApplication login(String login, String password) {
		AttendancemanagerApplication app = new AttendancemanagerApplication();
		app.init();
		Window main = app.getMainWindow();
		field(main, AbstractField.class, locale.getString("LOGINLAYOUT_LOGINFORM_LOGINCAPTION")).setValue(login);
		field(main, AbstractField.class, locale.getString("LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION")).setValue(password);
		button(main, locale.getString("LOGINLAYOUT_LOGINFORM_LOGINBUTTON")).click();
		return app;
	}

	/** Every component of the given type below root, subwindows and form fields included. */
	@SuppressWarnings("unchecked")
	protected static <T> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof Form) {
			Form form = (Form) root;
			for (Object id : form.getItemPropertyIds()) {
				found.addAll(all(form.getField(id), type));
			}
			found.addAll(all(form.getFooter(), type));
		} else if (root instanceof ComponentContainer) {
			Iterator<Component> it = ((ComponentContainer) root).getComponentIterator();
			while (it.hasNext()) {
				found.addAll(all(it.next(), type));
			}
		} else if (root instanceof com.vaadin.ui.Panel) {
			found.addAll(all(((com.vaadin.ui.Panel) root).getContent(), type));
		}
		if (root instanceof Window) {
			for (Window w : ((Window) root).getChildWindows()) {
				found.addAll(all(w, type));
			}
		}
		return found;
	}

	/** The one component of that type with that caption (or description) below root. */
	protected static <T extends Component> T find(Component root, Class<T> type, String caption) {
		T match = null;
		for (T c : all(root, type)) {
			if (caption.equals(c.getCaption()) || (c instanceof com.vaadin.ui.AbstractComponent
					&& caption.equals(((com.vaadin.ui.AbstractComponent) c).getDescription()))) {
				if (match != null && match != c) {
					throw new AssertionError("two " + type.getSimpleName() + " named " + caption);
				}
				match = c;
			}
		}
		if (match == null) {
			throw new AssertionError("no " + type.getSimpleName() + " named " + caption);
		}
		return match;
	}

	protected static Button button(Component root, String caption) {
		return find(root, Button.class, caption);
	}

	protected static <T extends AbstractField> T field(Component root, Class<T> type, String caption) {
		return find(root, type, caption);
	}

	/** An upload the way the terminal runs it: the receiver's stream, then the success event. */
	protected static void upload(Upload upload, String file, String mime, byte[] data) throws Exception {
		OutputStream out = upload.getReceiver().receiveUpload(file, mime);
		out.write(data);
		out.close();
		Method fire = Upload.class.getDeclaredMethod("fireUploadSuccess", String.class, String.class, long.class);
		fire.setAccessible(true);
		fire.invoke(upload, file, mime, (long) data.length);
	}

	/** A private field of a screen, for a component that has neither caption nor description. */
	@SuppressWarnings("unchecked")
	protected static <T> T member(Object o, String name) {
		try {
			for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals(name)) {
						f.setAccessible(true);
						return (T) f.get(o);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}
}
