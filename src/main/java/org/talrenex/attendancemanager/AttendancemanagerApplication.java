package org.talrenex.attendancemanager;

import com.vaadin.Application;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.DownloadResource;
import org.talrenex.attendancemanager.core.Entity;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Teacher;
import org.talrenex.attendancemanager.screenlayouts.AdminLayout;
import org.talrenex.attendancemanager.screenlayouts.TeacherTabsLayout;
import org.talrenex.attendancemanager.screenlayouts.logininfo.SplashImageLoginInfoLayout;

/**
 * The web application. Its statics are set when the class is loaded, so the command-line tools
 * and CreatePDF can read them without a servlet.
 */
@SuppressWarnings("serial")
public class AttendancemanagerApplication extends Application {

	/** The configuration bundle, AttendanceManager.properties. */
	public static ResourceBundle rb;
	/** The message bundle in the configured locale. */
	public static ResourceBundle locale;
	public static DateFormat df;
	/** The same instance as Entity.storage. */
	public static DatabaseStorage storage;

	static {
		rb = ResourceBundle.getBundle("AttendanceManager");
		Locale l = new Locale(rb.getString("locale"));
		locale = ResourceBundle.getBundle("messages", l);
		df = DateFormat.getDateInstance(DateFormat.SHORT, l);
		storage = Entity.storage;
	}

	/** The logged-in teacher. */
	public Teacher user;

	/**
	 * The main window starts with the login form beside the splash image.
	 */
	@Override
	public void init() {
		setTheme("chamaleon");
		final Window mainWindow = new Window(rb.getString("instance_name"));
		setMainWindow(mainWindow);

		Panel loginPanel = new Panel();
		loginPanel.setStyleName("bubble");
		loginPanel.setWidth("300px");
		final TextField loginField = new TextField(locale.getString("LOGINLAYOUT_LOGINFORM_LOGINCAPTION"));
		final PasswordField passwordField = new PasswordField(locale.getString("LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION"));
		Button loginButton = new Button(locale.getString("LOGINLAYOUT_LOGINFORM_LOGINBUTTON"), new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				login((String) loginField.getValue(), (String) passwordField.getValue());
			}
		});
		loginButton.setStyleName("default");
		loginPanel.addComponent(loginField);
		loginPanel.addComponent(passwordField);
		loginPanel.addComponent(loginButton);

		HorizontalLayout loginLayout = new HorizontalLayout();
		loginLayout.setMargin(true);
		loginLayout.setSpacing(true);
		loginLayout.addComponent(loginPanel);
		loginLayout.addComponent(new SplashImageLoginInfoLayout());
		mainWindow.setContent(loginLayout);
	}

	/**
	 * A known login and password set user and replace the login form by AdminLayout for an
	 * administrator, or by TeacherTabsLayout for any other teacher. Anything else shows an error.
	 */
	private void login(String login, String password) {
		Teacher teacher = storage.getTeacher(login, storage.getPasswordHash(password));
		Window mainWindow = getMainWindow();
		if (teacher == null) {
			Logger.log("AttendancemanagerApplication.login(" + login + ") refused");
			mainWindow.showNotification(locale.getString("LOGINLAYOUT_LOGINERROR_CAPTION"),
					locale.getString("LOGINLAYOUT_LOGINERROR_DESCRIPTION"), Window.Notification.TYPE_ERROR_MESSAGE);
			return;
		}
		user = teacher;
		Logger.log("AttendancemanagerApplication.login(" + login + ")");
		if (teacher.getAdmin()) {
			mainWindow.setContent(new AdminLayout());
		} else {
			mainWindow.setContent(new TeacherTabsLayout());
		}
	}

	/**
	 * Opens the bytes in the given window as a download.
	 */
	public void DownloadFile(Window window, ByteArrayOutputStream data, String filename, String mimeType) {
		try {
			window.open(new DownloadResource(new ByteArrayInputStream(data.toByteArray()), this, filename, mimeType));
		} catch (FileNotFoundException e) {
			Logger.log("AttendancemanagerApplication.DownloadFile(" + filename + ")");
			e.printStackTrace();
		}
	}
}
