/*
 * Builds the administrator screen for subjects: a toolbar of four buttons above a table filled
 * from the shared storage, plus modal windows to add, edit, delete and import subjects. Nothing is
 * built in the constructor; the first attach builds the widgets, loads the table and wires the
 * listeners. Selecting a row enables edit and delete, and those handlers build a Subject from the
 * selected row and pass it to their window through setSubject before showing it. Every window that
 * changes storage calls refreshSubjects afterwards, so the table is reloaded from storage. The new
 * and edit forms bind to a SubjectInfo bean, and SubjectFieldFactory adds their validators.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Field;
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
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Subject;

/**
 * Clase que desarrolla la pantalla que usa el administrador para manejar las
 * asignaturas
 * 
 * 
 */
public class SubjectManagerLayout extends VerticalLayout {

	/**
	 * Set on the first attach; it doubles as the marker that the layout is already built, and the
	 * import window uses it to reach the main window.
	 */
	private AttendancemanagerApplication app;
	/**
	 * Both statics are read from the application's static fields once, when this class is
	 * initialized, so a later reassignment of those fields is not seen here.
	 */
	private static ResourceBundle locale = AttendancemanagerApplication.locale;
	private static DatabaseStorage storage = AttendancemanagerApplication.storage;

	/**
	 * The buttons and the table stay null until initLayout runs on the first attach.
	 */
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button importButton;
	private Table subjectsTable;

	/**
	 * Each window is created once per layout and then reused every time it is shown.
	 */
	private NewSubjectWindow newSubjectWindow;
	private EditSubjectWindow editSubjectWindow;
	private DeleteSubjectWindow deleteSubjectWindow;
	private ImportSubjectWindow importSubjectWindow;

	public SubjectManagerLayout() {
	}

	/**
	 * Builds the toolbar and the table panel. It has to run before attach wires any listener,
	 * because the listeners dereference these button and table fields.
	 */
	private void initLayout() {
		/* Component initialization starts here */

		newButton = new Button();
		newButton.setCaption(locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/book_add.png"));
		newButton.setStyleName("default");

		editButton = new Button();
		editButton.setCaption(locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/book_edit.png"));
		// Edit and delete start disabled because no row is selected yet; the table's value change
		// listener toggles them afterwards.
		editButton.setEnabled(false);
		editButton.setStyleName("default");

		deleteButton = new Button();
		deleteButton.setCaption(locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/book_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");

		importButton = new Button();
		importButton.setCaption(locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/book_go.png"));
		importButton.setStyleName("default");

		CssLayout toolbarsubjects = new CssLayout();
		toolbarsubjects.addComponent(newButton);
		toolbarsubjects.addComponent(editButton);
		toolbarsubjects.addComponent(deleteButton);
		toolbarsubjects.addComponent(importButton);
		toolbarsubjects.setStyleName("toolbar");
		toolbarsubjects.setWidth("100%");

		// panel de la tabla subjects
		subjectsTable = new Table();
		// Immediate mode sends each selection to the server at once, so the value change listener
		// reacts to clicks without waiting for another request.
		subjectsTable.setImmediate(true);
		subjectsTable.setColumnReorderingAllowed(true);
		subjectsTable.setColumnCollapsingAllowed(true);
		subjectsTable.setStyleName("striped");
		subjectsTable.setSizeFull();

		Panel subjectsPanel = new Panel();
		subjectsPanel.setCaption(locale
				.getString("SUBJECTSMANAGERLAYOUT_SUBJECTSPANEL_CAPTION"));
		subjectsPanel.addComponent(subjectsTable);
		subjectsPanel.setSizeFull();
		subjectsPanel.setStyleName("bubble");
		subjectsPanel.setIcon(new ThemeResource("img/book.png"));
		// The cast below relies on the panel's default content being a VerticalLayout; an expand
		// ratio of 1 gives the table all of the panel's height.
		subjectsPanel.getContent().setSizeFull();
		VerticalLayout vl = (VerticalLayout) subjectsPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(subjectsTable, 1.0f);
		vl.setSpacing(false);

		addComponent(toolbarsubjects);
		addComponent(subjectsPanel);

		setSizeFull();
		// The arguments are top, right, bottom and left, so only the sides get a margin.
		setMargin(false, true, false, true);
		// The panel takes all the height left below the toolbar.
		setExpandRatio(subjectsPanel, 1.0f);
		setSpacing(true);

		/* Component initialization ends here */
	}

	/**
	 * Caracteristicas de este componente compuesto
	 */
	@Override
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// Widgets are built here rather than in the constructor because getApplication() only
		// returns the application once this layout is attached.
		this.app = (AttendancemanagerApplication) getApplication();
		initLayout();
		// The two properties have to exist before refreshTable fills rows and before
		// setVisibleColumns names them as columns.
		subjectsTable.addContainerProperty("name", String.class, "");
		subjectsTable.addContainerProperty("comment", String.class, "");
		storage.refreshTable(storage.getSubjects(), subjectsTable);

		String[] visiblecolumns = { "name", "comment" };

		// The headers are given in the same order as the name and comment properties were added.
		subjectsTable.setColumnHeaders(new String[] {
				locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT") });
		subjectsTable.setVisibleColumns(visiblecolumns);

		// With single selection the table's value is the item id of the selected row, or null when
		// nothing is selected.
		subjectsTable.setSelectable(true);
		subjectsTable.setMultiSelect(false);
		subjectsTable.setImmediate(true);

		subjectsTable.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				Object value = subjectsTable.getValue();
				if (value != null) {
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
				} else {
					editButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});

		// new subject window
		newSubjectWindow = new NewSubjectWindow();
		newSubjectWindow.setCaption(locale
				.getString("SUBJECTSMANAGERLAYOUT_NEWSUBJECTWINDOW_CAPTION"));

		newButton.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// The window is added only while it has no parent, so a second click while it is
				// open does not add it twice.
				if (newSubjectWindow.getParent() == null) {
					getWindow().addWindow(newSubjectWindow);
				}
			}
		});

		// edit subject window

		editSubjectWindow = new EditSubjectWindow();
		editSubjectWindow.setCaption("EDIT A SUBJECT");

		editButton.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {

				// The selected item id is used as the subject's ID; this button is enabled only
				// while a row is selected, so the value is not null here.
				Integer idItem = (Integer) subjectsTable.getValue();
				Item item = subjectsTable.getItem(idItem);
				Integer idSubject = (Integer) subjectsTable.getValue();
				String name = (String) item
						.getItemProperty("name").getValue();
				String comment = (String) item
						.getItemProperty("comment").getValue();
				// The Subject is built from the values shown in the row rather than reloaded from
				// storage.
				Subject subject = new Subject(idSubject, 0, name,
						comment);
				editSubjectWindow.setSubject(subject);
				getWindow().addWindow(editSubjectWindow);
			}
		});

		deleteSubjectWindow = new DeleteSubjectWindow();
		deleteSubjectWindow.setCaption("DELETE A SUBJECT");

		deleteButton.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Same row-to-Subject step as the edit handler, so the delete window gets the ID
				// and the name it shows in its notification.
				Integer idItem = (Integer) subjectsTable.getValue();
				Item item = subjectsTable.getItem(idItem);
				Integer idSubject = (Integer) subjectsTable.getValue();
				String name = (String) item
						.getItemProperty("name").getValue();
				String comment = (String) item
						.getItemProperty("comment").getValue();
				Subject subject = new Subject(idSubject, 0, name,
						comment);
				deleteSubjectWindow.setSubject(subject);
				getWindow().addWindow(deleteSubjectWindow);
			}
		});

		// The window's field initializer looks up a Subject constructor by reflection, which is
		// why its constructor declares these two exceptions.
		try {
			importSubjectWindow = new ImportSubjectWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		importSubjectWindow.setCaption("IMPORT FILE");

		importButton.addListener(new Button.ClickListener() {

			@Override
			public void buttonClick(Button.ClickEvent event) {
				getWindow().addWindow(importSubjectWindow);

			}
		});

	}

	/**
	 * Metodo actualizar Asignaturas
	 */
	public void refreshSubjects() {
		// Reloads every row from storage. It uses subjectsTable, so it only works after the first
		// attach has built the table.
		storage.refreshTable(storage.getSubjects(), subjectsTable);
	}

	/**
	 * Confirmation dialog; setSubject must be called before OK is clicked, because the handler
	 * reads the subject's ID and name.
	 */
	private class DeleteSubjectWindow extends Window {

		private Label messageLabel;
		private Subject subject;

		public DeleteSubjectWindow() {

			Embedded warningEmbedded = new Embedded(null, new ThemeResource(
					"img/Warning_icon.png"));

			messageLabel = new Label();
			String messageString = locale
					.getString("SUBJECTSMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML mode lets markup inside the localized message render instead of showing as
			// text.
			messageLabel.setContentMode(Label.CONTENT_XHTML);

			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();

			Button okButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// The order matters: the notification goes through getParent(), which is only
					// set while the window is open, so it has to run before close().
					storage.deleteSubject(subject.getID());
					getParent().getWindow().showNotification(
							locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale.getString("SUBJECTSMANAGERLAYOUT_TOOLTIP_SUBJECTDELETED") + " " + subject.getName(),
							Notification.TYPE_TRAY_NOTIFICATION);
					refreshSubjects();
					close();

				}
			});

			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				@Override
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

			addComponent(warningLayout);
			addComponent(hl);

			// A Window's default content is a VerticalLayout, which this cast relies on; an
			// undefined size lets the window shrink to fit its components.
			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();
			setModal(true);
			setResizable(false);
		}

		private void setSubject(Subject subject) {
			this.subject = subject;
		}

	}

	/**
	 * Edit dialog; setSubject fills its fields and keeps the subject whose ID the update will use.
	 */
	private class EditSubjectWindow extends Window {

		private final Form subjectForm = new Form();
		private SubjectInfo subjectInfo;
		private Subject subject;

		public EditSubjectWindow() {
			subjectInfo = new SubjectInfo();
			// The placeholder keeps subject non-null until setSubject replaces it.
			subject = new Subject(0, 0, "", "");
			subjectInfo = new SubjectInfo();
			// The BeanItem exposes the SubjectInfo getters as the properties name and comment, and
			// the form asks the field factory for one field per property. With write-through off,
			// typed values stay in the fields, which is why the handlers read them through
			// getField.
			BeanItem subjectItem = new BeanItem(subjectInfo);

			subjectForm.setCaption("Subject details");
			subjectForm.setCaption(locale
					.getString("SUBJECTSMANAGERLAYOUT_SUBJECTFORM_CAPTION"));
			subjectForm.setWriteThrough(false); // we want explicit 'apply'

			subjectForm.setInvalidCommitted(false); // no invalid values in
													// datamodel

			// FieldFactory for customizing the fields and adding validators
			subjectForm.setFormFieldFactory(new SubjectFieldFactory());
			subjectForm.setItemDataSource(subjectItem); // bind to POJO via
														// BeanItem

			// Determines which properties are shown, and in which order:
			subjectForm.setVisibleItemProperties(Arrays.asList(new String[] {
					"name", "comment" }));

			Button okButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					// isValid runs the required and length validators; on failure the window stays
					// open so the field errors show.
					if(!subjectForm.isValid()) return;
					// The ID comes from the subject passed to setSubject, so the update targets
					// the row that was selected.
					Subject editedsubject = 
							new Subject(subject.getID(), 0, 
									(String) subjectForm.getField("name")
									.getValue(),
									(String) subjectForm.getField("comment")
									.getValue());
					 storage.updateSubject(editedsubject);
					getParent().getWindow().showNotification(
							locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale.getString("SUBJECTSMANAGERLAYOUT_TOOLTIP_SUBJECTEDITED") + " " + 
					(String) subjectForm.getField("name").getValue(),
							Notification.TYPE_TRAY_NOTIFICATION);
					// After the refresh, the row is selected again by its ID; this fires the value
					// change listener, so edit and delete stay enabled.
					setValuesEmpty();
					refreshSubjects();
					subjectsTable.setValue(subject.getID());
					close();
				}
			});
			
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					setValuesEmpty();
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			// The buttons go in the form's footer, below the fields.
			subjectForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(subjectForm);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();
			setModal(true);
			setResizable(false);
		}

		/**
		 * Resets both fields so that stale values are not shown the next time the window opens.
		 */
		private void setValuesEmpty() {
			subjectForm.getField("name").setValue("");
			subjectForm.getField("comment").setValue("");
		}
		

		/**
		 * Must be called before the window is shown, so the form opens holding the row's current
		 * name and comment.
		 */
		private void setSubject(Subject subject) {
			this.subject = subject;
			subjectForm.getField("name").setValue(subject.getName());
			subjectForm.getField("comment").setValue(subject.getComment());
		}
	}

	/**
	 * Dialog for a new subject; unlike the edit dialog it keeps no Subject between openings.
	 */
	private class NewSubjectWindow extends Window {

		private final Form subjectForm = new Form();
		private SubjectInfo subjectInfo;

		public NewSubjectWindow() {
			subjectInfo = new SubjectInfo();
			subjectInfo = new SubjectInfo();
			BeanItem subjectItem = new BeanItem(subjectInfo);

			subjectForm.setCaption(locale
					.getString("SUBJECTSMANAGERLAYOUT_SUBJECTFORM_CAPTION"));
			subjectForm.setWriteThrough(false); // we want explicit 'apply'

			subjectForm.setInvalidCommitted(false); // no invalid values in
													// datamodel

			// FieldFactory for customizing the fields and adding validators
			subjectForm.setFormFieldFactory(new SubjectFieldFactory());
			subjectForm.setItemDataSource(subjectItem); // bind to POJO via
														// BeanItem

			// Determines which properties are shown, and in which order:
			subjectForm.setVisibleItemProperties(Arrays.asList(new String[] {
					"name", "comment" }));

			Button okButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					if(!subjectForm.isValid()) return;
					// The subject is built with ID 0; addSubject returns the stored ID, which is
					// used to select the new row once the table has been reloaded.
					Subject subject = 
							new Subject(0, 0, 
									(String) subjectForm.getField("name")
									.getValue(),
									(String) subjectForm.getField("comment")
									.getValue());
					Integer idnewSubject = storage.addSubject(subject);
					getParent().getWindow().showNotification(
							locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale.getString("SUBJECTSMANAGERLAYOUT_TOOLTIP_SUBJECTADDED") + " " + 
					(String) subjectForm.getField("name").getValue(),
							Notification.TYPE_TRAY_NOTIFICATION);
					setValuesEmpty();
					// The refresh has to come before setValue, because the new row only exists in
					// the table after the reload.
					refreshSubjects();
					subjectsTable.setValue(idnewSubject);
					close();
				}
			});
			
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					setValuesEmpty();
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			subjectForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(subjectForm);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();
			setModal(true);
			setResizable(false);
		}

		private void setValuesEmpty() {
			subjectForm.getField("name").setValue("");
			subjectForm.getField("comment").setValue("");
		}
	}

	/**
	 * Upload dialog for a CSV of subjects; the CSVUploader is both the upload's receiver and one
	 * of its listeners, and this window reacts to success and failure.
	 */
	private class ImportSubjectWindow extends Window implements
			Upload.SucceededListener, Upload.FailedListener {

		private Upload upload;
		/**
		 * This initializer runs before the constructor body; if Subject has no public (String,
		 * String) constructor, getConstructor throws NoSuchMethodException and the window is never
		 * built.
		 */
		private CSVUploader csvuploader = new CSVUploader(
				Subject.class.getConstructor(String.class, String.class), Subject.getBasicProperties());

		public ImportSubjectWindow() throws SecurityException,
				NoSuchMethodException {
			// The alert shows the record layout expected in the CSV: a name column and a comment
			// column, with one example row.
			String alert = "<p><br/>Asegúrese de que la estructura de los registros del CSV sea la "
					+ "siguiente:"
					+ "</p>"
					+ "<table border=\"1\" align=\"center\"><tr><th> name</th>"
					+ "<th> comment</th></tr>"
					+ "<tr><th> \"subject1\"</th><th> \"subject1\"</th></tr></table>";

			csvuploader.setAlert(alert);

			upload = new Upload(locale.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"), csvuploader);
			addComponent(upload);

			upload.setButtonCaption(locale.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));
			// The uploader is registered as a listener here as well as passed as the receiver
			// above.
			upload.addListener (csvuploader);
			upload.addListener ((Upload.SucceededListener) this);
			upload.addListener ((Upload.FailedListener) this);

			Button cancelButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {

				@Override
				public void buttonClick(Button.ClickEvent event) {
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(cancelButton);
			addComponent(hl);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();
			setModal(true);
			setResizable(false);
		}

		/**
		 * Reloads the table and closes the dialog, then reports the uploader's counters. For
		 * example, 8 accepted and 2 rejected records give the tag, then 8, then the success text,
		 * then the tag, then 2, then the failure text.
		 */
		@Override
		public void uploadSucceeded(Upload.SucceededEvent event) {
			refreshSubjects();
			close();
			System.out.println("Asignaturas cargadas !!!");
			String finishMessage = locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
					+ " "
					+ csvuploader.successfulRecordsCounter
					+ " "
					+ locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE") 
					+ locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE") 
					+ " "
					+ csvuploader.failedRecordsCounter
					+ " "
					+ locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE");

			// The label built from the message supplies the string used as the notification's
			// description.
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);
			// The notification goes to this session's main window because close() has already
			// removed this window from its parent.
			app.getMainWindow().showNotification("CARGA FINALIZADA",
					(String) finishLabel.getValue(), Notification.TYPE_TRAY_NOTIFICATION);

		}

		/**
		 * Reports the failure but does not close the dialog, so the user can pick another file.
		 */
		@Override
		public void uploadFailed(Upload.FailedEvent event) {
			System.out
					.println("Ohhhh, no he podido insertar las asignaturas !!!");
			String errorMessage = locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			app.getMainWindow().showNotification("ERROR",
					(String) errorLabel.getValue(), Notification.TYPE_ERROR_MESSAGE);

		}
	}

	// subjectinfo class
	public class SubjectInfo {

		/**
		 * Bean behind the forms' BeanItem; the getter and setter pairs define the name and comment
		 * properties that the visible property list and the field factory refer to. Both start as
		 * empty strings, so the forms open with empty fields.
		 */
		private String name = "";
		private String comment = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

	}

	/**
	 * Customizes the fields the form builds: the cast to TextField relies on the default factory
	 * creating text fields for these String properties.
	 */
	private class SubjectFieldFactory extends DefaultFieldFactory {
		@Override
		public Field createField(Item item, Object propertyId,
				Component uiContext) {
			Field f = super.createField(item, propertyId, uiContext);

			if ("name".equals(propertyId)) {
				TextField tf = (TextField) f;
				// Name is required and must be between 1 and SHORT_VARCHAR_LENGTH characters; the
				// false argument makes a null value fail.
				tf.setRequired(true);
				tf.setCaption(locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
				tf.setRequiredError(locale
						.getString("SUBJECTSMANAGERLAYOUT_NEWSUBJECTWINDOW_NAMEREQUIREDERROR"));
				tf.addValidator(new StringLengthValidator(locale
						.getString("SUBJECTSMANAGERLAYOUT_NEWSUBJECTWINDOW_NAMELONGERROR")
						+ " "
						+locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.SHORT_VARCHAR_LENGTH, false));
			} else if ("comment".equals(propertyId)) {
				TextField tf = (TextField) f;
				// Comment is not marked required here; its validator allows 1 to
				// LONG_VARCHAR_LENGTH characters.
				tf.setCaption(locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
				tf.setRequiredError(locale
						.getString("SUBJECTSMANAGERLAYOUT_NEWSUBJECTWINDOW_COMMENTREQUIREDERROR"));
				tf.addValidator(new StringLengthValidator(locale
						.getString("SUBJECTSMANAGERLAYOUT_NEWSUBJECTWINDOW_COMMENTLONGERROR")
						+ " "
						+locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.LONG_VARCHAR_LENGTH, false));
			}
			// Any other property keeps the default field unchanged.
			return f;
		}
	}

}
