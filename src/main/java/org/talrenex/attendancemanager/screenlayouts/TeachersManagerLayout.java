/*
 * Builds a Vaadin screen for managing teachers: a toolbar with four buttons above a table, plus
 * modal subwindows to create, edit, delete and import teachers from CSV. On the first attach it
 * builds the components, defines the table columns, creates the four windows, wires the listeners
 * and loads the rows through AttendancemanagerApplication.storage. The table selection switches
 * the edit and delete buttons on and off. Those two buttons rebuild a Teacher from the selected
 * row and pass it to their window with setTeacher before showing it. Each window writes its change
 * through storage and then calls refreshTeachers so the table shows the new state.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.AbstractStringValidator;
import com.vaadin.data.validator.EmailValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Arrays;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Teacher;

/**
 * Layout donde se puede colocar toda la gestion de profesores para ser
 * administrada.
 * 
 */
public class TeachersManagerLayout extends VerticalLayout {
	/**
	 * Null until attach assigns it. The import window also uses it to reach the main window for
	 * its notifications.
	 */
	private AttendancemanagerApplication app;
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button importButton;
	private Table teachersTable;

	/**
	 * Each window is created once in attach and reused on every opening, so a form keeps its
	 * values between openings unless setValuesEmpty clears it or setTeacher refills it.
	 */
	private NewTeacherWindow newTeacherWindow;
	private EditTeacherWindow editTeachersWindow;
	private DeleteTeacherWindow deleteTeachersWindow;
	private ImportTeacherWindow importTeachersWindow;

	/**
	 * Nothing is built here, because getApplication() only returns the application once the
	 * component is attached; all setup is deferred to attach.
	 */
	public TeachersManagerLayout() {

	}

	// Inicia todos los componentes necesarios desde el codigo.
	private void initLayout() {

		// Añadir toolbar (newButton, editButton, deleteButton e importButton).
		newButton = new Button();
		newButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/user_add.png"));
		newButton.setStyleName("default");

		editButton = new Button();
		editButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/user_edit.png"));
		// Edit and delete start disabled because nothing is selected yet; the table's value-change
		// listener enables them.
		editButton.setEnabled(false);
		editButton.setStyleName("default");
		deleteButton = new Button();
		deleteButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/user_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");
		importButton = new Button();
		importButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/user_go.png"));
		importButton.setStyleName("default");

		
		// CssLayout keeps the four buttons in one row styled by the theme's "toolbar" class,
		// stretched across the full width.
		CssLayout toolbarteachers = new CssLayout();
		toolbarteachers.addComponent(newButton);
		toolbarteachers.addComponent(editButton);
		toolbarteachers.addComponent(deleteButton);
		toolbarteachers.addComponent(importButton);

		toolbarteachers.setStyleName("toolbar");
		toolbarteachers.setWidth("100%");

		// Le añadimos un panel donde estará la tabla de profesores.
		teachersTable = new Table();
		teachersTable.setImmediate(true);
		teachersTable.setColumnReorderingAllowed(true);
		teachersTable.setColumnCollapsingAllowed(true);
		teachersTable.setStyleName("striped");
		teachersTable.setSizeFull();

		Panel teachersPanel = new Panel();
		teachersPanel.setCaption(AttendancemanagerApplication.locale
				.getString("TEACHERSMANAGERLAYOUT_TEACHERSPANEL_CAPTION"));
		teachersPanel.addComponent(teachersTable);
		teachersPanel.setSizeFull();
		teachersPanel.setStyleName("bubble");
		teachersPanel.setIcon(new ThemeResource("img/user.png"));
		// The panel's default content is a VerticalLayout, which the cast on the next line relies
		// on. Setting it to full size plus the expand ratio lets the table fill the whole panel
		// instead of taking its natural height.
		teachersPanel.getContent().setSizeFull();
		VerticalLayout vl = ((VerticalLayout) teachersPanel.getContent());
		vl.setMargin(false);
		vl.setExpandRatio(teachersTable, 1f);
		vl.setSpacing(false);

		// Añadimos todos los componentes anteriores al VerticalLayout.
		addComponent(toolbarteachers);
		addComponent(teachersPanel);
		setSizeFull();
		// The arguments are top, right, bottom and left, so only the left and right sides get a
		// margin.
		setMargin(false, true, false, true);
		// The toolbar keeps its natural height and the panel takes all the remaining height of
		// this full-size layout.
		setExpandRatio(teachersPanel, 1f);
		setSpacing(true);
	}

	// Al hacerse visible el menú, esta operación será llamada y añadir todos
	// los elementos necesarios.
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		app = (AttendancemanagerApplication) getApplication();

		initLayout();

		// Six String columns, each with "" as its default. "password" is stored so the edit and
		// delete buttons can read it from the row, but the setVisibleColumns call below hides it.
		teachersTable.addContainerProperty("fullname", String.class, "");
		teachersTable.addContainerProperty("login", String.class, "");
		teachersTable.addContainerProperty("password", String.class, "");
		teachersTable.addContainerProperty("email", String.class, "");
		teachersTable.addContainerProperty("comment", String.class, "");
		teachersTable.addContainerProperty("admin", String.class, "");

		// This call must stay before setVisibleColumns. At this point all six properties are
		// visible, so the six headers map one to one onto fullname, login, password, email,
		// comment and admin in the order they were added.
		teachersTable.setColumnHeaders(new String[] {
				AttendancemanagerApplication.locale
						.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				AttendancemanagerApplication.locale
						.getString("LOGINLAYOUT_LOGINFORM_LOGINCAPTION"),
				AttendancemanagerApplication.locale
						.getString("LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION"),
				AttendancemanagerApplication.locale
						.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"),
				AttendancemanagerApplication.locale
						.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"),
				AttendancemanagerApplication.locale
						.getString("TEACHERSMANAGERLAYOUT_TEACHERTABLE_ADMINCOLUMN") });

		String[] visiblecolumns = new String[] { "fullname", "login", "email",
				"comment", "admin" };

		teachersTable.setVisibleColumns(visiblecolumns);
		teachersTable.setSelectable(true);
		teachersTable.setMultiSelect(false);
		teachersTable.setImmediate(true); // react at once when something is
											// selected

		teachersTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {

				Object value = teachersTable.getValue();
				if (value != null) {
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);

				} else {

					editButton.setEnabled(false);
					deleteButton.setEnabled(false);

				}
			}
		});

		newTeacherWindow = new NewTeacherWindow();
		newTeacherWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_CAPTION"));

		editTeachersWindow = new EditTeacherWindow();
		editTeachersWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("TEACHERSMANAGERLAYOUT_EDITTEACHERSWINDOW_CAPTION"));

		deleteTeachersWindow = new DeleteTeacherWindow();
		deleteTeachersWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("TEACHERSMANAGERLAYOUT_DELETETEACHERSWINDOW_CAPTION"));

		// getConstructor inside ImportTeacherWindow throws these exceptions when Teacher has no
		// constructor taking four Strings; here they are only printed.
		try {
			importTeachersWindow = new ImportTeacherWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		importTeachersWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("TEACHERSMANAGERLAYOUT_IMPORTTEACHERSWINDOW_CAPTION"));

		newButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {

				// A subwindow that is already open has the main window as its parent, so this
				// check stops a second click from adding the same window again.
				if (newTeacherWindow.getParent() == null) {
					getWindow().addWindow(newTeacherWindow);

				}

			}

		});

		editButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {

				// The selection is cast to Integer, so this relies on the table rows using Integer
				// item IDs. The same value is read again below and used as the teacher's ID.
				Integer idItem = (Integer) teachersTable.getValue();
				Item item = teachersTable.getItem(idItem);

				Integer idTeacher = (Integer) teachersTable.getValue();

				String fullname = (String) item.getItemProperty("fullname")
						.getValue();
				String comment = (String) item.getItemProperty("comment")
						.getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String login = (String) item.getItemProperty("login").getValue();
				String password = (String) item.getItemProperty("password")
						.getValue();
				// The admin column holds text, so only the exact string "true" gives true; "false"
				// or "" both give false.
				Boolean admin = item.getItemProperty("admin")
						.getValue().equals("true");

				Teacher teacher = new Teacher(idTeacher, login, password,
						fullname, email, comment, admin);

				// setTeacher runs before addWindow so the form is already filled when the window
				// appears.
				editTeachersWindow.setTeacher(teacher);
				getWindow().addWindow(editTeachersWindow);

			}

		});

		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {

				// Rebuilds the Teacher in the same way as the edit button. The delete window only
				// needs the ID and the full name, for the delete call and its notification.
				Integer idItem = (Integer) teachersTable.getValue();
				Item item = teachersTable.getItem(idItem);

				Integer idTeacher = (Integer) teachersTable.getValue();
				String fullname = (String) item.getItemProperty("fullname")
						.getValue();
				String comment = (String) item.getItemProperty("comment")
						.getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String login = (String) item.getItemProperty("login").getValue();
				String password = (String) item.getItemProperty("password")
						.getValue();
				Boolean admin = item.getItemProperty("admin")
						.getValue().equals("true");

				Teacher teacher = new Teacher(idTeacher, login, password,
						fullname, email, comment, admin);

				deleteTeachersWindow.setTeacher(teacher);
				getWindow().addWindow(deleteTeachersWindow);

			}

		});

		importButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {

				getWindow().addWindow(importTeachersWindow);

			}

		});

		// Carga los profesores en la tabla.
		refreshTeachers();

	}

	/**
	 * Reloads every teacher from storage into the table. All three form windows and the import
	 * window call this after writing, so it is the single point that syncs the table with storage.
	 */
	public void refreshTeachers() {

		AttendancemanagerApplication.storage.refreshTable(AttendancemanagerApplication.storage.getTeachers(), teachersTable);
	}

	/**
	 * Modal confirmation dialog. The teacher it deletes comes only from setTeacher, which the
	 * delete button calls before opening it.
	 */
	private class DeleteTeacherWindow extends Window {

		private Teacher teacher;
		private Label messageLabel;

		public DeleteTeacherWindow() {
			// Creación de label con mensaje de advertencia.

			Embedded warningEmbedded = new Embedded(null, new ThemeResource(
					"img/Warning_icon.png"));

			messageLabel = new Label();
			final String messageString = AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML mode renders any markup inside the localized message instead of showing it as
			// text.
			messageLabel.setContentMode(Label.CONTENT_XHTML);

			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();

			// Botones Menu.
			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// Deletes by the ID of the teacher given to setTeacher, then notifies the
					// user, refreshes the table and closes, in that order.
					AttendancemanagerApplication.storage.deleteTeacher(teacher.getID());

					// A subwindow's parent is the main window, so the tray notification appears on
					// the main screen and stays visible after this dialog closes.
					getParent().getWindow()
							.showNotification(
									AttendancemanagerApplication
											.locale
											.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
									AttendancemanagerApplication
											.locale
											.getString("TEACHERSMANAGERLAYOUT_TOOLTIP_TEACHERDELETED")
											+ " "
											+ teacher.getFullname(),
									Window.Notification.TYPE_TRAY_NOTIFICATION);

					refreshTeachers();
					close();

				}

			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					close();
				}

			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			hl.setSizeFull();

			// Construimos layout.
			this.addComponent(warningLayout);
			this.addComponent(hl);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			this.setModal(true);
			this.setResizable(false);

		}

		public void setTeacher(Teacher teacher) {
			this.teacher = teacher;

		}

	}

	/**
	 * Modal form for changing an existing teacher. setTeacher must be called before it is shown,
	 * because it loads the fields and tells the login validator which teacher is being edited.
	 */
	private class EditTeacherWindow extends Window {

		private final Form teacherForm = new Form();
		private final TeacherInfo teacherInfo;
		private final LoginValidator loginValidator;

		private Teacher teacher;

		public EditTeacherWindow() {

			teacherInfo = new TeacherInfo();

			teacherForm.setValidationVisible(true);
			final BeanItem<TeacherInfo> teacherBean = new BeanItem<TeacherInfo>(
					teacherInfo);
			// The list chooses which bean properties become fields and in what order. The default
			// field factory makes a TextField for each String property and a CheckBox for the
			// Boolean admin, which is why the casts below hold.
			teacherForm.setItemDataSource(teacherBean, Arrays.asList(new String[] {
					"fullname", "login", "password", "passwordcheck", "email",
					"comment", "admin" }));

			TextField tf = (TextField) teacherForm.getField("fullname");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			// StringLengthValidator with min 1, max 45 and null not allowed. A 46-character name
			// fails with the message built from the localized text, "45", a space and the
			// localized word for characters.
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("login");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("LOGINLAYOUT_LOGINFORM_LOGINCAPTION"));
			// setTeacher gives the validator the edited teacher's ID, so only a login that
			// another teacher has fails.
			loginValidator = new LoginValidator(
					AttendancemanagerApplication.locale
							.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_LOGINVALITORERROR"),
					tf, 0);
			tf.addValidator(loginValidator);
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_LOGINTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("password");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION"));
			// Masks the typed characters in the browser.
			tf.setSecret(true);

			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("passwordcheck");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDCHECKCAPTION"));
			tf.setSecret(true);

			// The check field gets a validator that compares the password and passwordcheck
			// fields. Form.isValid runs all validators, so a later change to the password field is
			// still caught on OK.
			tf.addValidator(new PasswordValidator(
					AttendancemanagerApplication.locale
							.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDCHECKERROR"),
					(TextField) teacherForm.getField("password"), tf));

			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("comment");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTTOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("email");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			// A value must be a valid address and at most 45 characters long to pass both
			// validators.
			tf.addValidator(new EmailValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			CheckBox ch = (CheckBox) teacherForm.getField("admin");
			ch.setCaption(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_TEACHERTABLE_ADMINCOLUMN"));
			ch.setRequired(false);

			// Immediate mode sends each field change to the server right away, so validation
			// errors appear as soon as a field loses focus.
			teacherForm.setImmediate(true);

			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				// Actualiza el profesor en la base de datos.
				public void buttonClick(Button.ClickEvent event) {
					// isValid runs every field validator. On failure the window stays open with
					// the errors shown and nothing is written.
					if (!teacherForm.isValid()) {

						return;
					}

					// The Teacher keeps the ID of the teacher being edited. The typed password
					// goes through storage.getPasswordHash before it is stored in the object.
					Teacher editedteacher = new Teacher(
							 teacher.getID(),
							(String) teacherForm.getField("login").getValue(),
							AttendancemanagerApplication.storage
									.getPasswordHash((String) teacherForm
											.getField("password").getValue()),
							(String) teacherForm.getField("fullname").getValue(),
							(String) teacherForm.getField("email").getValue(),
							(String) teacherForm.getField("comment").getValue(),
							(Boolean) teacherForm.getField("admin").getValue());

					// setTeacher loaded the password field with teacher.getPassword(). If the user
					// did not touch it, the values are equal and updateTeacher gets false; typing
					// any other value gives true.
					if ((teacherForm.getField("password").getValue())
							.equals(teacher.getPassword())) {
						AttendancemanagerApplication.storage.updateTeacher(editedteacher, false);
					} else {
						AttendancemanagerApplication.storage.updateTeacher(editedteacher, true);
					}

					getParent().getWindow()
							.showNotification(
									AttendancemanagerApplication
											.locale
											.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
									AttendancemanagerApplication
											.locale
											.getString("TEACHERSMANAGERLAYOUT_TOOLTIP_TEACHEREDITED")
											+ " "
											+ (String) teacherForm.getField(
													"fullname").getValue(),
									Window.Notification.TYPE_TRAY_NOTIFICATION);

					// The form is cleared, the table is reloaded and the edited row is selected
					// again, so edit and delete stay enabled on the same teacher.
					setValuesEmpty();
					refreshTeachers();
					teachersTable.setValue(teacher.getID());

					close();
				}

			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					setValuesEmpty();
					close();
				}

			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			teacherForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(teacherForm);
			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			this.setModal(true);
			this.setResizable(false);

		}

		/**
		 * Resets every field to an empty string, and admin to false. The next setTeacher then
		 * starts from clean fields.
		 */
		private void setValuesEmpty() {
			this.teacherForm.getField("fullname").setValue("");
			this.teacherForm.getField("login").setValue("");
			this.teacherForm.getField("password").setValue("");
			this.teacherForm.getField("passwordcheck").setValue("");
			this.teacherForm.getField("admin").setValue(false);
			this.teacherForm.getField("comment").setValue("");
			this.teacherForm.getField("email").setValue("");

		}

		/**
		 * Copies every value of the teacher into the form, including the password, which goes into
		 * both password fields.
		 */
		public void setTeacher(Teacher teacher) {
			this.teacher = teacher;
			loginValidator.idTeacher = teacher.getID();

			this.teacherForm.getField("fullname").setValue(teacher.getFullname());
			this.teacherForm.getField("comment").setValue(teacher.getComment());
			this.teacherForm.getField("email").setValue(teacher.getEmail());
			// Filling passwordcheck with the same value as password lets PasswordValidator pass
			// without the user retyping anything.
			this.teacherForm.getField("password").setValue(teacher.getPassword());
			this.teacherForm.getField("passwordcheck").setValue(
					teacher.getPassword());
			this.teacherForm.getField("login").setValue(teacher.getLogin());
			this.teacherForm.getField("admin").setValue(teacher.getAdmin());

		}

	}

	/**
	 * Modal window that uploads a CSV file of teachers. The CSVUploader acts as the Upload's
	 * receiver, and this window handles the success and failure events.
	 */
	private class ImportTeacherWindow extends Window implements
			Upload.SucceededListener, Upload.FailedListener {

		private CSVUploader csvuploader;
		private Upload upload;

		public ImportTeacherWindow() throws SecurityException,
				NoSuchMethodException {

			// CSVUploader gets Teacher's four-String constructor and Teacher.getBasicProperties(),
			// which it uses to build one Teacher per record.
			csvuploader = new CSVUploader(Teacher.class.getConstructor(
					String.class, String.class, String.class, String.class),
					Teacher.getBasicProperties());

			upload = new Upload(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"),
					csvuploader);

			// HTML help text passed to the uploader, showing the four CSV columns in order: login,
			// password, fullname, email, with one sample row.
			String alert = "<p><br/>"
					+ "Aseg\u00farese de que la estructura de los registros del CSV sea la siguiente:"
					+ "</p>" + "<table border=\"1\" align=\"center\">"
					+ "<tr><th> login</th>" + "<th> password</th>"
					+ "<th> fullname</th>" + "<th> email</th></tr>"
					+ "<tr><th> \"prof1\"</th>" + "<th> \"prof1\"</th>"
					+ "<th> \"prof1\"</th>" + "<th> \"prof1@mail.com\"</th>"
					+ "</tr></table>";

			csvuploader.setAlert(alert);

			addComponent(upload);
			upload.setButtonCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));

			// The uploader is registered as a listener on the same Upload in addition to being its
			// receiver, and this window adds itself for the success and failure events.
			upload.addListener(csvuploader);
			upload.addListener((Upload.SucceededListener) this);
			upload.addListener((Upload.FailedListener) this);

			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					close();
				}

			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(cancelButton);
			this.addComponent(hl);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			this.setModal(true);
			this.setResizable(false);

		}

		/**
		 * Refreshes the table and closes the window, then reports the uploader's record counters.
		 * For example, 10 records stored and 2 rejected give "<tag> 10 <ok-text><tag> 2
		 * <nok-text>", with no separator between the two parts.
		 */
		@Override
		public void uploadSucceeded(Upload.SucceededEvent event) {
			refreshTeachers();
			close();

			System.out.println("Profesores cargados !!!");
			String finishMessage = AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
					+ " "
					+ csvuploader.successfulRecordsCounter
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE")
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
					+ " "
					+ csvuploader.failedRecordsCounter
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE");
			// The notification shows the value of the Label that getLabelFromString builds from
			// the message, not the raw message.
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);
			app.getMainWindow()
					.showNotification("CARGA FINALIZADA",
							(String) finishLabel.getValue(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
		}

		/**
		 * Leaves the window open and shows an error notification on the main window, with the text
		 * taken from the Label that getLabelFromString builds.
		 */
		@Override
		public void uploadFailed(Upload.FailedEvent event) {
			System.out
					.println("Ohhhh, no he podido insertar los profesores !!!");
			String errorMessage = AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			app.getMainWindow().showNotification("ERROR",
					(String) errorLabel.getValue(),
					Window.Notification.TYPE_ERROR_MESSAGE);

		}

	}

	/**
	 * Checks that a login is not already in storage. With a null idTeacher it uses
	 * loginExists(login); with an ID it uses loginExists(login, id), which the edit window relies
	 * on when it sets the ID in setTeacher.
	 */
	private class LoginValidator extends AbstractStringValidator {
		private TextField login;
		
		private AttendancemanagerApplication app;
		private Integer idTeacher;

		/**
		 * Used by the new-teacher window: idTeacher stays null, so isValidString checks the login
		 * against every stored login.
		 */
		public LoginValidator(String errorMessage, TextField login) {
			this(errorMessage);
			this.login = login;
			this.app = (AttendancemanagerApplication) getApplication();
			this.idTeacher = null;

		}

		/**
		 * Used by the edit window with an ID of 0; setTeacher later overwrites the ID before the
		 * form is validated.
		 */
		public LoginValidator(String errorMessage, TextField login,
				Integer idTeacher) {
			this(errorMessage);
			this.login = login;
			this.app = (AttendancemanagerApplication) getApplication();
			this.idTeacher = idTeacher;

		}

		public LoginValidator(String errorMessage) {
			super(errorMessage);

		}

		/**
		 * Reads the value of the bound login field rather than the value argument. In both windows
		 * the validator is attached to that same login field, so the two are the same.
		 */
		@Override
		protected boolean isValidString(String value) {
			if (idTeacher == null) {
				if (AttendancemanagerApplication.storage.loginExists((String) login.getValue())) {

					return false;
				} else {

					return true;
				}

			} else {
				if (AttendancemanagerApplication.storage.loginExists((String) login.getValue(),
						idTeacher)) {

					return false;
				} else {

					return true;
				}

			}

		}

	}

	/**
	 * Modal form that creates a teacher. It has the same fields and validators as the edit window,
	 * except the login validator has no ID.
	 */
	private class NewTeacherWindow extends Window {

		private final Form teacherForm = new Form();
		private final TeacherInfo teacherInfo;

		public NewTeacherWindow() {

			teacherInfo = new TeacherInfo();

			teacherForm.setValidationVisible(true);
			final BeanItem<TeacherInfo> teacherBean = new BeanItem<TeacherInfo>(
					teacherInfo);
			teacherForm.setItemDataSource(teacherBean, Arrays.asList(new String[] {
					"fullname", "login", "password", "passwordcheck", "email",
					"comment", "admin" }));

			TextField tf = (TextField) teacherForm.getField("fullname");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("login");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("LOGINLAYOUT_LOGINFORM_LOGINCAPTION"));

			// The two-argument LoginValidator leaves idTeacher null, so any login already in
			// storage is rejected.
			tf.addValidator(new LoginValidator(
					AttendancemanagerApplication.locale
							.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_LOGINVALITORERROR"),
					(TextField) teacherForm.getField("login")));

			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_LOGINTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("password");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("LOGINLAYOUT_LOGINFORM_PASSWORDCAPTION"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("passwordcheck");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDCHECKCAPTION"));
			tf.addValidator(new PasswordValidator(
					AttendancemanagerApplication.locale
							.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDCHECKERROR"),
					(TextField) teacherForm.getField("password"), tf));

			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_NEWTEACHERWINDOW_PASSWORDTOOLONG")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("comment");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTTOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			tf = (TextField) teacherForm.getField("email");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			tf.addValidator(new EmailValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale
					.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")
					+ 45
					+ " "
					+ AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, 45, false));

			CheckBox ch = (CheckBox) teacherForm.getField("admin");
			ch.setCaption(AttendancemanagerApplication.locale
					.getString("TEACHERSMANAGERLAYOUT_TEACHERTABLE_ADMINCOLUMN"));
			ch.setRequired(false);

			teacherForm.setImmediate(true);

			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				// Añade el profesor a la base de datos.
				public void buttonClick(Button.ClickEvent event) {
					if (!teacherForm.isValid()) {

						return;
					}

					// The ID passed here is 0. The ID used afterwards is the one that addTeacher
					// returns.
					Teacher teacher = new Teacher(
							0,
							(String) teacherForm.getField("login").getValue(),
							AttendancemanagerApplication.storage
									.getPasswordHash((String) teacherForm
											.getField("password").getValue()),
							(String) teacherForm.getField("fullname").getValue(),
							(String) teacherForm.getField("email").getValue(),
							(String) teacherForm.getField("comment").getValue(),
							(Boolean) teacherForm.getField("admin").getValue());

					Integer idnewTeacher = AttendancemanagerApplication.storage.addTeacher(teacher);

					getParent().getWindow()
							.showNotification(
									AttendancemanagerApplication
											.locale
											.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
									AttendancemanagerApplication
											.locale
											.getString("TEACHERSMANAGERLAYOUT_TOOLTIP_TEACHERADDED")
											+ " "
											+ (String) teacherForm.getField(
													"fullname").getValue(),
									Window.Notification.TYPE_TRAY_NOTIFICATION);

					// The form is cleared first so the next opening starts blank. The table is
					// then reloaded and the new row selected by its returned ID, which enables
					// edit and delete on it.
					setValuesEmpty();
					refreshTeachers();
					teachersTable.setValue(idnewTeacher);

					close();
				}

			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Cancel also clears the fields, so values left in a closed form do not appear
					// the next time it opens.
					setValuesEmpty();
					close();
				}

			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			teacherForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(teacherForm);
			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			this.setModal(true);
			this.setResizable(false);
		}

		/**
		 * Resets every field to an empty string, and admin to false.
		 */
		private void setValuesEmpty() {
			this.teacherForm.getField("fullname").setValue("");
			this.teacherForm.getField("login").setValue("");
			this.teacherForm.getField("password").setValue("");
			this.teacherForm.getField("passwordcheck").setValue("");
			this.teacherForm.getField("admin").setValue(false);
			this.teacherForm.getField("comment").setValue("");
			this.teacherForm.getField("email").setValue("");

		}

	}

	/**
	 * Passes only when the two bound fields hold equal values; the value argument is not used. For
	 * example, "abc" against "abd" fails and "abc" against "abc" passes.
	 */
	private class PasswordValidator extends AbstractStringValidator {
		private TextField pass1;
		private TextField pass2;

		public PasswordValidator(String errorMessage, TextField pass1,
				TextField pass2) {
			this(errorMessage);
			this.pass1 = pass1;
			this.pass2 = pass2;

		}

		public PasswordValidator(String errorMessage) {
			super(errorMessage);

		}

		@Override
		protected boolean isValidString(String value) {
			// Calls equals on pass1's value, so pass1 must be non-null when this runs; the windows
			// load both fields with strings.
			if (pass1.getValue().equals(pass2.getValue())) {

				return true;
			} else {

				return false;
			}

		}

	}

	/**
	 * Bean behind both forms. BeanItem exposes its getter and setter pairs as item properties,
	 * which is how the form gets its seven fields, including passwordcheck, which exists only here
	 * for the confirmation field.
	 */
	public class TeacherInfo {
		public String getPasswordcheck() {
			return passwordcheck;
		}

		public void setPasswordcheck(String passwordcheck) {
			this.passwordcheck = passwordcheck;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		/**
		 * The fields start as "" and false, so the generated fields show empty text and an
		 * unchecked box when the window is first opened.
		 */
		public String fullname = "";
		public String password = "";
		public String passwordcheck = "";
		public String login = "";
		public String email = "";
		public String comment = "";
		public Boolean admin = false;

		public TeacherInfo() {

		}

		public String getFullname() {
			return fullname;
		}

		public void setFullname(String fullname) {
			this.fullname = fullname;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getLogin() {
			return login;
		}

		public void setLogin(String login) {
			this.login = login;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public Boolean getAdmin() {
			return admin;
		}

		public void setAdmin(Boolean admin) {
			this.admin = admin;
		}

	}

}
