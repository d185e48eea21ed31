package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.QueryContainer;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.sql.Time;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Classblock;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Subject;
import org.talrenex.attendancemanager.core.Teacher;
import org.talrenex.attendancemanager.core.Term;

/**
 *
 * This class implements a layout to manage classblocks
 * 
 * 
 */
public class ClassblockManagerLayout extends VerticalLayout {

	/**
	 * Window to delete classblocks
	 * This is a confirmation dialog, created once and reused. Each opening first gets the id to
	 * delete.
	 * @see Window
	 */
	private class DeleteClassblockWindow extends Window {
		private Label messageLabel;
		private Integer idClassblock = 0;

		public DeleteClassblockWindow() {

			Embedded warningEmbedded = new Embedded(null,
					new ThemeResource("img/Warning_icon.png"));

			messageLabel = new Label();

			String messageString = locale
					.getString("CLASSBLOCKMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML mode, so markup in the localized message is rendered rather than shown as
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

				public void buttonClick(Button.ClickEvent event) {
					// Deletes the id set by setIdClassblock. The default of 0 applies only if the
					// window were shown without that call.
					storage.deleteClassblock(idClassblock);
					// Shown on the window that hosts this dialog, so the notification is still
					// visible after close().
					getParent().getWindow().showNotification(
							locale
									.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale
									.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKDELETED"),
							Notification.TYPE_TRAY_NOTIFICATION);
					// Reloads the table and all combos so the deleted row disappears and New is
					// re-enabled or disabled.
					refreshLayout();
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			Button cancelButton = new Button(
					locale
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

			addComponent(warningLayout);
			addComponent(hl);

			// A Window's default content is a VerticalLayout, which is why the cast holds. An
			// undefined size lets the window shrink to fit its content.
			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			// Modal, so the rest of the UI is blocked until OK or Cancel closes the window.
			setModal(true);
			setResizable(false);
		}

		/**
		 * Sets the idClassBlock
		 * @param idClassblock the idClassBlock
		 */
		private void setIdClassblock(Integer idClassblock) {
			this.idClassblock = idClassblock;
		}
	}

	/**
	 * Window to edit classblocks
	 * This is a modal editor, created once and reused. setClassblock loads the row into it before
	 * each opening.
	 * @see Window
	 */
	private class EditClassblockWindow extends Window {
		/**
		 * Public so isValid can read the new window's combo sizes.
		 */
		public final ClassBlockLayout combos;
		private Classblock classblock;

		public EditClassblockWindow() {

			combos = new ClassBlockLayout();

			Button okButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					// Mutates the Classblock passed to setClassblock in place. Its id is kept, so
					// the update targets the same row.
					classblock.setIDTeacher(combos.getSelectedTeacher());
					classblock.setIDTerm(combos.getSelectTerm());
					classblock.setIDGroup(combos.getSelectedGroup());
					classblock.setIDSubject(combos.getSelectedSubject());
					classblock.setDay_of_week(combos.getSelectedDayofweek());
					classblock.setStart(combos.getTimeStart());
					classblock.setEnd(combos.getTimeEnd());

					// The notification is shown only when updateClassblock returns non-zero. The
					// table refresh and reselection below run either way.
					if (storage.updateClassblock(classblock).intValue() != 0) {
						getParent().getWindow().showNotification(
								locale
										.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
								locale
										.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKEDITED"),
								Notification.TYPE_TRAY_NOTIFICATION);
					}
					refreshLayout();
					// Reselects the edited row by its id after the reload, so the row stays
					// highlighted and Edit and Delete stay enabled.
					// Table item ids are classblock ids, so the edited row is selected again after
					// the reload.
					classblocksTable.setValue(classblock.getID());
					close();
				}
			});

			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			Button cancelButton = new Button(
					locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					close();
				}
			});

			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			VerticalLayout layouts = new VerticalLayout();
			layouts.setSpacing(true);
			layouts.addComponent(combos);
			layouts.addComponent(hl);

			// Same cast as in the delete window; an undefined size lets the dialog fit the combos.
			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.addComponent(layouts);
			contentLayout.setSizeUndefined();

			setModal(true);
			setResizable(false);

		}

		/**
		 * Reloads every select from storage. Each loader also resets its selection to the first
		 * entry, or to "00" for times.
		 */
		private void refreshCombos() {
			combos.loadGroups();
			combos.loadTeachers();
			combos.loadTerms();
			combos.loadSubjects();
			combos.loadDaysofWeek();
			combos.loadHours();
			combos.loadMinutes();
		}

		/**
		 * The combo setters need the items already loaded; refreshCombos provides them.
		 * The combos are set first. The object is then kept so the OK handler can copy the edited
		 * values back into it.
		 */
		private void setClassblock(Classblock classblock) {

			combos.setTeacher(classblock.getIDTeacher());
			combos.setTerm(classblock.getIDTerm());
			combos.setGroup(classblock.getIDgroup());
			combos.setSubject(classblock.getIDSubject());
			combos.setDayofweek(classblock.getDay_of_week());
			combos.setHourStart(classblock.getStart());
			combos.setHourEnd(classblock.getEnd());
			this.classblock = classblock;
		}
	}

	/**
	 * This is a modal CSV import dialog. It reports the counts of loaded and rejected records when
	 * the upload ends.
	 */
	private class ImportClassblockWindow extends Window implements
			com.vaadin.ui.Upload.SucceededListener,
			com.vaadin.ui.Upload.FailedListener {

		private CSVUploader csvuploader = null;
		private Upload upload = null;

		public ImportClassblockWindow() throws SecurityException,
				NoSuchMethodException {

			// CSVUploader is given the Classblock constructor that takes five Strings, one for
			// each CSV column listed in the alert below. Changing that constructor's signature
			// makes getConstructor throw NoSuchMethodException.
			csvuploader = new CSVUploader(
					Classblock.class.getConstructor(String.class, String.class,
							String.class, String.class, String.class),
					Classblock.getBasicProperties());
			upload = new Upload(
					locale.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"),
					csvuploader);

			// The table shows the column order the import expects: day name, period as
			// "hh:mm-hh:mm", group, subject, and teacher full name.
			String alert = "<p>"
					+ "<br/>"
					+ "Asegúrese de que la estructura de los registros del CSV sea la siguiente:"
					+ "</p>"
					+ "<table border=\"1\" align=\"center\">"
					+ "<tr>"
					+ "<th> Day </th>"
					+ "<th> Period </th>"
					+ "<th> Students Sets </th>"
					+ "<th> Subject </th>"
					+ "<th> Teachers </th>"
					+ "</tr>"
					+ "<tr>"
					+ "<th> \"Dilluns\"</th>"
					+ "<th> \"08:00-09:00\"</th>"
					+ "<th> \"group1\"</th>"
					+ "<th> \"subject1\"</th>"
					+ "<th> \"professor1 apellidos1\"</th>" + "</tr>"
					+ "</table>";
			csvuploader.setAlert(alert);
			upload.setButtonCaption(locale
					.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));
			// csvuploader also listens to the upload, and the record counters read in
			// uploadSucceeded come from it.
			upload.addListener(csvuploader);
			upload.addListener((Upload.SucceededListener) this);
			upload.addListener((Upload.FailedListener) this);
			addComponent(upload);

			Button cancelButton = new Button(
					locale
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

			addComponent(hl);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.setMargin(true);
			contentLayout.setSizeUndefined();

			setModal(true);
			setResizable(false);
		}

		public void uploadSucceeded(Upload.SucceededEvent event) {
			// Only the table is reloaded here. The combos and the New button state are left as
			// they were.
			refreshClassblocks();
			// After close() the window has no parent. That is why the notification below goes
			// through the application's admin window.
			close();
			System.out.println("Bloques lectivos cargados !!!");

			// The text is built as tag, ok count, ok text, then tag, failed count, failed text.
			// For example, with 10 loaded and 2 rejected, the counts 10 and 2 appear in that
			// order.
			String finishMessage = locale
					.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
					+ " "
					+ csvuploader.successfulRecordsCounter
					+ " "
					+ locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE")
					+ locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
					+ " "
					+ csvuploader.failedRecordsCounter
					+ " "
					+ locale
							.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE");
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);
			(app.getMainWindow()).showNotification(
					"CARGA FINALIZADA", (String) finishLabel.getValue(),
					Notification.TYPE_TRAY_NOTIFICATION);

		}

		public void uploadFailed(Upload.FailedEvent event) {
			System.out
					.println("Ohhhh, no he podido insertar los bloques lectivos !!!");

			String errorMessage = locale
					.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			(app.getMainWindow()).showNotification("ERROR",
					(String) errorLabel.getValue(),
					Notification.TYPE_ERROR_MESSAGE);
		}

		public void refreshClassblocks() {
			storage.refreshTable(storage.getClassblocks(), classblocksTable);
		}
	};

	/**
	 * 
	 * Window to edit new classblocks
	 * This is a modal form for a new class block. Its combos are reloaded on each opening.
	 * @see Window
	 */
	private class NewClassblockWindow extends Window {

		public final ClassBlockLayout combos;

		public NewClassblockWindow() {

			combos = new ClassBlockLayout();
			Button okButton = new Button(
					locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {

					// Id 0 marks a not-yet-stored classblock. The argument order is term, teacher,
					// subject, group, which is the same order as the edit handler's constructor
					// call; keep the two in step.
					// The ID is 0 here. The row selected afterwards uses the id returned by
					// addClassblock.
					Classblock classblock = new Classblock(0,
							combos.getSelectTerm().intValue(), combos
									.getSelectedTeacher().intValue(), combos
									.getSelectedSubject().intValue(), combos
									.getSelectedGroup().intValue(),
							combos.getSelectedDayofweek().intValue(), combos
									.getTimeStart(), combos.getTimeEnd());

					// The returned id is kept so the new row can be selected once the table has
					// been reloaded.
					Integer idNewClassblock = storage.addClassblock(classblock);

					getParent().getWindow().showNotification(
							locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKADDED"),
							Notification.TYPE_TRAY_NOTIFICATION);

					refreshLayout();
					setValuesDefault();
					// Selecting by the id from addClassblock fires the table's value listener,
					// which enables Edit and Delete for the new row.
					// The returned id is used as the table item id to select the new row.
					classblocksTable.setValue(idNewClassblock);
					close();
				}
			});

			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			Button cancelButton = new Button(
					locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					setValuesDefault();
					close();
				}
			});

			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			VerticalLayout layouts = new VerticalLayout();
			layouts.setSpacing(true);
			layouts.addComponent(combos);
			layouts.addComponent(hl);

			VerticalLayout contentLayout = (VerticalLayout) this.getContent();
			contentLayout.setSpacing(true);
			contentLayout.addComponent(layouts);
			contentLayout.setSizeUndefined();

			setModal(true);
			setResizable(false);
		}

		private void setValuesDefault() {

		}

		/**
		 * Same reload as the edit window. Its combos also feed isValid, so a reload changes
		 * whether New is enabled.
		 */
		private void refreshCombos() {
			combos.loadGroups();
			combos.loadTeachers();
			combos.loadTerms();
			combos.loadSubjects();
			combos.loadDaysofWeek();
			combos.loadHours();
			combos.loadMinutes();
		}
	}

	/**
	 * This is a modal search by teacher. The results table stays hidden until a search finds rows.
	 */
	private class SearchClassblockWindow extends Window {

		public TextField buscar = new TextField(
				locale
						.getString("CLASSBLOCKMANAGERLAYOUT_TEACHER_SEARCH"));
		public Table table = new Table();

		public SearchClassblockWindow() {

			final Label notF = new Label(
					locale
							.getString("CLASSBLOCKMANAGERLAYOUT_TEACHER_NOT_FOUND"),
					Label.CONTENT_XHTML);
			Button okButton = new Button(
					locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			Button cancelButton = new Button(
					locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));

			okButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					String teacher = buscar.getValue().toString();
					com.vaadin.data.util.QueryContainer qc = storage
							.getClassblocks(teacher);
					// The result container replaces whatever the table showed before.
					table.setContainerDataSource(qc);
					// With no matches, the not-found label is shown and the table is hidden. With
					// matches, the reverse happens.
					if (qc.size() == 0) {
						notF.setVisible(true);
						table.setVisible(false);
					} else {
						notF.setVisible(false);
						table.setVisible(true);

					}
				}
			});
			cancelButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {

					close();
				}
			});

			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			this.addComponent(buscar);
			this.addComponent(hl);
			this.addComponent(notF);
			this.addComponent(table);

			notF.setVisible(false);
			table.setVisible(false);
			setModal(true);
			setResizable(false);
			setWidth("33%");
			setHeight("80%");
		}
	};

	/*
	 * These are read once, when the class is initialised, and shared by every instance. A later
	 * reassignment in AttendancemanagerApplication is not seen here.
	 */
	/**
	 * Reference to ResourceBundle which contents i18n data
	 * @see ResourceBundle
	 */
	private static ResourceBundle locale = AttendancemanagerApplication.locale;
	/**
	 * Reference to DatabaseStorage which contents all methods to store and read to/from to DB
	 * @see DatabaseStorage
	 * @see AttendancemanagerApplication
	 */
	private static DatabaseStorage storage = AttendancemanagerApplication.storage;

	/**
	 * Reference to parent Application
	 * @see AttendancemanagerApplication
	 */
	private AttendancemanagerApplication app;
	/**
	 * Button to add a new classblock to Classblock Table
	 * @see Button
	 */
	private Button newButton;
	/**
	 * Button to edit a classblock from Classblock Table
	 * @see Button
	 */
	private Button editButton;
	/**
	 * Button to delete classblocks
	 * @see Button
	 */
	private Button deleteButton;
	/**
	 * Button to import classblocks from a CSV file
	 * @see Button
	 */
	private Button importButton;
	/**
	 * Button to search classblocks by teacher
	 * @see Button
	 */
	private Button searchButton;
	/**
	 * Reference to classblocks Table
	 * @see Table
	 */
	private Table classblocksTable;

	/**
	 * Reference to window to add a new classblock
	 *
	 * @see NewClassblockWindow
	 */
	private NewClassblockWindow newClassblockWindow;
	/**
	 * Reference to window to edit a classblock
	 * @see EditClassblockWindow
	 */
	private EditClassblockWindow editClassblockWindow;
	/**
	 * Reference to window to delete selected classblock
	 * @see DeleteClassblockWindow
	 */
	private DeleteClassblockWindow deleteClassblockWindow;
	/**
	 * Reference to window to import classblocks from a CSV file
	 * @see ImportClassblockWindow
	 */
	private ImportClassblockWindow importClassblockWindow;
	/**
	 * Reference to window to search classblocks by teacher
	 * @see SearchClassblockWindow
	 */
	private SearchClassblockWindow searchClassblockWindow;

	private void initLayout() {

		// Boto de creació
		newButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/clock_add.png"));
		newButton.setStyleName("default");

		// Boto per editar
		editButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/clock_edit.png"));
		// Stays disabled until the table's value listener sees a selection.
		editButton.setEnabled(false);
		editButton.setStyleName("default");

		// Boto per esborrar
		deleteButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/clock_delete.png"));
		// Same rule as Edit: enabled only by a row selection.
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");

		// Boto per importar
		importButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/clock_go.png"));
		importButton.setStyleName("default");

		searchButton = new Button(
				locale
						.getString("GROUPMANAGERLAYOUT_SEARCHBUTTON_CAPTION"));
		searchButton.setIcon(new ThemeResource("img/magnifier.png"));
		searchButton.setStyleName("default");

		// Layout que contindra els botons
		CssLayout toolbarclassblock = new CssLayout();
		toolbarclassblock.addComponent(newButton);
		toolbarclassblock.addComponent(editButton);
		toolbarclassblock.addComponent(deleteButton);
		toolbarclassblock.addComponent(importButton);
		toolbarclassblock.addComponent(searchButton);
		toolbarclassblock.setStyleName("toolbar");
		toolbarclassblock.setWidth("100%");

		// Taula de franges horàries
		classblocksTable = new Table();
		classblocksTable.setImmediate(true);
		classblocksTable.setColumnReorderingAllowed(true);
		classblocksTable.setColumnCollapsingAllowed(true);
		classblocksTable.setStyleName("striped");
		classblocksTable.setSizeFull();

		// Panell per la taula
		Panel subjectsPanel = new Panel(
				locale
						.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKPANEL_CAPTION"));
		subjectsPanel.addComponent(classblocksTable);
		subjectsPanel.setSizeFull();
		subjectsPanel.setStyleName("bubble");
		subjectsPanel.setIcon(new ThemeResource("img/clock.png"));
		subjectsPanel.getContent().setSizeFull();
		VerticalLayout vl = (VerticalLayout) subjectsPanel.getContent();
		vl.setMargin(false);
		// An expand ratio of 1 makes the table fill the panel's height.
		// The table fills the whole panel.
		vl.setExpandRatio(classblocksTable, 1.0f);
		vl.setSpacing(false);

		addComponent(toolbarclassblock);
		addComponent(subjectsPanel);
		setSizeFull();
		// Margins are on the left and right only, in the order top, right, bottom, left.
		setMargin(false, true, false, true);
		// The panel takes all the height left over after the toolbar.
		setExpandRatio(subjectsPanel, 1.0f);
		setSpacing(true);
	}

	@Override
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;

		// getApplication is only available once the component is attached, so the layout and its
		// windows are built here rather than in a constructor.
		app = (AttendancemanagerApplication) getApplication();

		initLayout();

		// Valors de la taula classblocks "taula"
		// The id columns and day_of_week are not visible. The edit handler reads them to rebuild
		// the Classblock of the selected row.
		classblocksTable.addContainerProperty("teacher_idteacher",
				Integer.class, "");
		classblocksTable.addContainerProperty("subject_idsubject",
				Integer.class, "");
		classblocksTable.addContainerProperty("group_idgroup", Integer.class,
				"");
		classblocksTable.addContainerProperty("term_idterm", Integer.class, "");
		classblocksTable.addContainerProperty("teachername", String.class, "");
		classblocksTable.addContainerProperty("termname", String.class, "");
		classblocksTable.addContainerProperty("groupname", String.class, "");
		classblocksTable
				.addContainerProperty("subjectname", String.class, "");
		classblocksTable.addContainerProperty("start", String.class, "");
		classblocksTable.addContainerProperty("end", String.class, "");
		classblocksTable.addContainerProperty("dayofweekstring", String.class,
				"");
		classblocksTable.addContainerProperty("day_of_week", Integer.class, "");

		// Columnes a mostrar
		String[] visiblecolumns = { "teachername", "termname", "groupname",
				"subjectname", "start", "end", "dayofweekstring" };

		// The headers below match visiblecolumns position by position, so the two arrays must
		// change together.
		classblocksTable.setVisibleColumns(visiblecolumns);

		// Capçaleres de la taula
		classblocksTable
				.setColumnHeaders(new String[] {
						locale
								.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_TEACHERNAME"),
						locale
								.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_TERMNAME"),
						locale
								.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_GROUPNAME"),
						locale
								.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_SUBJECTNAME"),
						locale
								.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"),
						locale
								.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"),
						locale
								.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_DAYOFWEEK") });
		// Taula seleccionable
		classblocksTable.setSelectable(true);
		classblocksTable.setMultiSelect(false);
		classblocksTable.setImmediate(true);

		// Edit and Delete are enabled only while a row is selected; clearing the selection
		// disables them again.
		classblocksTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				Object value = classblocksTable.getValue();
				if (value != null) {
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
				} else {
					editButton.setEnabled(false);
					deleteButton.setEnabled(false);
				}
			}
		});

		// Finestra per a afegir un nou classblock
		// newClassblockWindow declarada a dalt
		newClassblockWindow = new NewClassblockWindow();
		newClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_NEWCLASSBLOCKWINDOW_CAPTION"));
		newButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {
				// The window is added only when it has no parent, meaning it is not already open.
				// Its combos are reloaded on each opening.
				if (newClassblockWindow.getParent() == null) {
					newClassblockWindow.refreshCombos();
					getWindow().addWindow(newClassblockWindow);
				}
			}
		});

		// Finestra per modificar un classblock
		editClassblockWindow = new EditClassblockWindow();
		editClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_EDITCLASSBLOCKWINDOW_CAPTION"));
		editButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {

				// This must run before setClassblock below, because every loader resets its select
				// to the first entry or to "00". In the opposite order the loaded classblock's
				// values would be overwritten.
				// The combos are reloaded before setClassblock runs. That way the teacher, term,
				// group and subject ids of the chosen row exist in the new containers when they
				// are set as values.
				editClassblockWindow.refreshCombos();

				// The table is single-select, so its value is the one selected item id. That id is
				// also the classblock id read again below.
				// Edit is enabled only while the table has a selection (see the value change
				// listener), so the value is expected to be a row id here.
				Integer idItem = (Integer) classblocksTable.getValue();
				// The hidden id columns on this row supply the foreign keys; only names and times
				// are shown.
				Item item = classblocksTable.getItem(idItem);

				Integer idClassblock = (Integer) classblocksTable.getValue();
				Integer dayofweek = (Integer) item.getItemProperty(
						"day_of_week").getValue();
				Integer idteacher = (Integer) item.getItemProperty(
						"teacher_idteacher").getValue();
				Integer idgroup = (Integer) item
						.getItemProperty("group_idgroup").getValue();
				Integer idsubject = (Integer) item.getItemProperty(
						"subject_idsubject").getValue();
				Integer idterm = (Integer) item.getItemProperty("term_idterm")
						.getValue();
				// The "start" and "end" cells are read back as strings in "hh:mm:ss" form.
				// Time.valueOf throws IllegalArgumentException if a cell holds anything else.
				// The start and end columns hold strings, and Time.valueOf needs them in
				// "hh:mm:ss" form, for example "08:00:00".
				java.sql.Time start = java.sql.Time.valueOf((String) item
						.getItemProperty("start").getValue());
				java.sql.Time end = java.sql.Time.valueOf((String) item
						.getItemProperty("end").getValue());

				// The argument order is id, term, teacher, subject, group, day, start, end.
				// The argument order is id, term, teacher, subject, group, day of week, start,
				// end. The new-block handler uses the same order.
				Classblock classblock = new Classblock(idClassblock
						.intValue(), idterm.intValue(), idteacher.intValue(),
						idsubject.intValue(), idgroup.intValue(), dayofweek
								.intValue(), start, end);

				editClassblockWindow.setClassblock(classblock);
				getWindow().addWindow(editClassblockWindow);
			}
		});

		// Finestra per a esborrar un classblock
		deleteClassblockWindow = new DeleteClassblockWindow();
		deleteClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_DELETECLASSBLOCKWINDOW_CAPTION"));
		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {
				// The selected item id is handed to the confirm window before it opens; the OK
				// button deletes whatever id was last set.
				Integer idClassblock = (Integer) classblocksTable.getValue();
				deleteClassblockWindow.setIdClassblock(idClassblock);
				getWindow().addWindow(deleteClassblockWindow);
			}
		});

		try {
			importClassblockWindow = new ImportClassblockWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		importClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_IMPORTCLASSBLOCKWINDOW_CAPTION"));
		importButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {

				getWindow().addWindow(importClassblockWindow);
			}
		});

		searchClassblockWindow = new SearchClassblockWindow();
		searchClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_SEACRHCLASSBLOCKWINDOW_CAPTION"));
		searchButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {
				// A new search window is created only when none is currently open.
				if (searchClassblockWindow.getParent() == null) {
					// a fresh window each time, so earlier results are cleared
					searchClassblockWindow = new SearchClassblockWindow();
					searchClassblockWindow
							.setCaption(locale
									.getString("CLASSBLOCKMANAGERLAYOUT_SEACRHCLASSBLOCKWINDOW_CAPTION"));
					getWindow().addWindow(searchClassblockWindow);
				}
			}
		});

	}

	/**
	 * Checks if it is possible to create a new classblock
	 * Ex. if there aren't groups, teachers, terms or subjects, classblocks can't be inserted
	 * This returns false when any of the group, teacher, term or subject lists is empty. The
	 * new-block handler calls intValue() on each selection, so it needs every list to have a
	 * selected item.
	 * @return Status
	 */
	private boolean isValid() {
		// Only the new window's combos are checked. Day and time selects are always filled by
		// their loaders, so they never make this false.
		if (newClassblockWindow.combos.isEmptyGroups()
				|| newClassblockWindow.combos.isEmptyTeachers()
				|| newClassblockWindow.combos.isEmptyTerms()
				|| newClassblockWindow.combos.isEmptySubjects()) {
			return false;
		}
		return true;
	}

	/**
	 * Refreshes the classblocks table and the combos of the windows
	 * 
	 */
	public void refreshLayout() {
		// Order matters: the combos are reloaded before isValid runs, because isValid decides from
		// their current sizes.
		storage.refreshTable(storage.getClassblocks(), classblocksTable);
		newClassblockWindow.refreshCombos();
		editClassblockWindow.refreshCombos();
		// With any of groups, teachers, terms or subjects empty, a classblock cannot be created,
		// so New stays disabled until all four have entries.
		if (!isValid()) {
			newButton.setEnabled(false);
		} else {
			newButton.setEnabled(true);
		}

	}

	/**
	 * Shared form for the new and edit windows. Every select holds item ids: entity ids for the
	 * combos, day numbers 1..7 for the day, and zero-padded strings for hours and minutes.
	 * This is the shared form of the new and edit windows. It holds day, start and end time,
	 * teacher, subject, group and term.
	 */
	public class ClassBlockLayout extends VerticalLayout {
		private NativeSelect dayofweek;
		private NativeSelect hourStart;
		private NativeSelect minuteStart;
		private NativeSelect hourEnd;
		private NativeSelect minuteEnd;
		private ComboBox teachers;
		private ComboBox subjects;
		private ComboBox groups;
		private ComboBox terms;

		public ClassBlockLayout() {
			this.setMargin(true);
			GridLayout gl = new GridLayout();
			// 8 rows by 10 columns. Every component spans columns 0..9 on its own row, and row 3
			// is left empty as a gap between the times and the combos.
			gl.setRows(8);
			gl.setColumns(10);

			HorizontalLayout starttimeLayout = new HorizontalLayout();
			HorizontalLayout endtimeLayout = new HorizontalLayout();

			Label labelStart = new Label(
					locale
							.getString("CLASSBLOCKMANAGERLAYOUT_LABELSTART_CAPTION"));
			Label labelEnd = new Label(
					locale
							.getString("CLASSBLOCKMANAGERLAYOUT_LABELEND_CAPTION"));

			// The colon separators are XML labels so the h3 markup renders.
			// The colon between the hour and minute selects is an h3 heading.
			Label pointsLabel = new Label("<h3>:</h3>", Label.CONTENT_XML);
			Label pointsLabel2 = new Label("<h3>:</h3>", Label.CONTENT_XML);

			hourStart = new NativeSelect();
			hourStart.setNullSelectionAllowed(false);
			minuteStart = new NativeSelect();
			minuteStart.setNullSelectionAllowed(false);

			dayofweek = new NativeSelect(
					locale
							.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_DAYOFWEEK"));
			dayofweek.setImmediate(true);
			dayofweek.setNullSelectionAllowed(false);
			dayofweek.setInvalidAllowed(false);
			dayofweek.setReadThrough(true); 
			dayofweek.setSizeFull();

			starttimeLayout.addComponent(hourStart);
			starttimeLayout.addComponent(pointsLabel);
			// Bottom alignment lines the colon up with the bottom of the hour and minute selects.
			starttimeLayout.setComponentAlignment(pointsLabel,
					Alignment.BOTTOM_CENTER);
			starttimeLayout.addComponent(minuteStart);

			hourEnd = new NativeSelect();
			hourEnd.setNullSelectionAllowed(false);
			minuteEnd = new NativeSelect();
			minuteEnd.setNullSelectionAllowed(false);

			endtimeLayout.addComponent(hourEnd);
			endtimeLayout.addComponent(pointsLabel2);
			endtimeLayout.setComponentAlignment(pointsLabel2,
					Alignment.BOTTOM_CENTER);
			endtimeLayout.addComponent(minuteEnd);

			// ComboBox dels professors
			// Creating Teacher ComboBox
			teachers = new ComboBox(
					locale
							.getString("TEACHERSMANAGERLAYOUT_TEACHERSPANEL_CAPTION"));
			teachers.setSizeFull();
			teachers.setImmediate(true);
			teachers.setRequired(true);
			teachers.setInvalidAllowed(false);
			// per evitar que es puga deseleccionar
			teachers.setNullSelectionAllowed(false);
			teachers.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			teachers.setReadThrough(true);

			// ComboBox dels subjects
			subjects = new ComboBox(
					locale
							.getString("SUBJECTSMANAGERLAYOUT_SUBJECTSPANEL_CAPTION"));
			subjects.setSizeFull();
			subjects.setImmediate(true);
			subjects.setRequired(true);
			subjects.setInvalidAllowed(false);
			// per evitar que es puga deseleccionar
			subjects.setNullSelectionAllowed(false);
			subjects.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			subjects.setReadThrough(true);

			// ComboBox dels groups
			groups = new ComboBox(
					locale
							.getString("GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION"));
			groups.setSizeFull();
			groups.setNullSelectionAllowed(false);
			groups.setImmediate(true);
			groups.setRequired(true);
			groups.setInvalidAllowed(false);
			groups.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			groups.setReadThrough(true);

			// ComboBox dels terms
			terms = new ComboBox(
					locale
							.getString("TERMMANAGERLAYOUT_TERMSPANEL_CAPTION"));
			terms.setSizeFull();
			// per evitar que es puga deseleccionar
			terms.setNullSelectionAllowed(false);
			terms.setImmediate(true);
			terms.setRequired(true);
			terms.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			terms.setReadThrough(true);

			gl.addComponent(dayofweek, 0, 0, 9, 0);

			// The labels take columns 0 to 3, and the time selectors take columns 4 to 9.
			gl.addComponent(labelStart, 0, 1, 3, 1);
			gl.addComponent(starttimeLayout, 4, 1, 9, 1);

			gl.addComponent(labelEnd, 0, 2, 3, 2);
			gl.addComponent(endtimeLayout, 4, 2, 9, 2);

			gl.addComponent(teachers, 0, 4, 9, 4);
			gl.addComponent(subjects, 0, 5, 9, 5);
			gl.addComponent(groups, 0, 6, 9, 6);
			gl.addComponent(terms, 0, 7, 9, 7);

			gl.setComponentAlignment(labelStart, Alignment.MIDDLE_CENTER);
			gl.setComponentAlignment(labelEnd, Alignment.MIDDLE_CENTER);

			gl.setSpacing(true); 
			addComponent(gl); 
		} 

		/**
		 * Checks If combobox of teachers is empty
		 * @return status
		 */
		public Boolean isEmptyTeachers() {
			// size() counts the loaded items, so this is true only when storage returned no
			// teachers.
			if (teachers.size() == 0)
				return true;

			return false;
		}

		/**
		 * Checks If combobox of terms is empty
		 * @return status
		 */ 
		public Boolean isEmptyTerms() {
			// True only when no terms were loaded.
			if (terms.size() == 0)
				return true;

			return false;
		}

		/**
		 * Checks If combobox of subjects is empty
		 * @return status  
		 */
		public Boolean isEmptySubjects() {
			// True only when no subjects were loaded.
			if (subjects.size() == 0)
				return true;

			return false;
		}

		/**
		 * Checks If combobox of Groups is empty
		 * @return status
		 */ 
		public Boolean isEmptyGroups() {
			// True only when no groups were loaded.
			if (groups.size() == 0)
				return true;

			return false;
		}

		/**
		 * Load full list of teachers from DB into teachers combobox
		 * 
		 */ 
		private void loadTeachers() {

			Collection<Teacher> collection = storage.allTeachers();

			Iterator<Teacher> it = null;
			it = collection.iterator();

			// Stays null if storage returns no teachers. The combo then has no value and
			// isEmptyTeachers reports true.
			Integer firstItem = null;

			IndexedContainer ict = new IndexedContainer();
			// Propietat (columna) del contenidor
			ict.addContainerProperty("fullname", String.class, null);

			while (it.hasNext()) {

				Teacher teacher = it.next();
				// Only the first id seen is kept, so the combo preselects the first teacher in
				// storage order.
				if (firstItem == null) {
					firstItem = teacher.getID();
				}

				// Nou ítem
				Item itemTeacher = ict.addItem(teacher.getID());

				itemTeacher.getItemProperty("fullname").setValue(
						teacher.getFullname());

			}

			// Assignem el contenidor al component
			// Each load builds a new container and replaces the old one, so reloading never
			// duplicates entries.
			teachers.setContainerDataSource(ict);

			// Columna del contenidor a mostrar
			teachers.setItemCaptionPropertyId("fullname");
			// set first item property value as current
			teachers.setValue(firstItem);

		}

		/**
		 * Load full list of terms from DB into terms combobox
		 * 
		 */ 
		private void loadTerms() {

			Collection<Term> collection = storage.allTerms();

			Iterator<Term> it = null;
			it = collection.iterator();

			// Stays null on an empty term list, leaving the combo with no value.
			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			// Propietat (columna) del contenidor
			ic.addContainerProperty("nameterm", String.class, null);

			while (it.hasNext()) {

				Term term = it.next();
				// Keeps the first term's id for the default selection.
				if (firstItem == null) {
					firstItem = term.getID();
				}

				// Nou ítem
				Item itemTerm = ic.addItem(term.getID());

				itemTerm.getItemProperty("nameterm")
						.setValue(term.getName());

			}

			// Assignem el contenidor al component
			terms.setContainerDataSource(ic);

			// Columna del contenidor a mostrar
			terms.setItemCaptionPropertyId("nameterm");
			// set first item property value as current
			terms.setValue(firstItem);
		}

		/**
		 * Load full list of Subjects from DB into subjects combobox
		 * 
		 */ 
		private void loadSubjects() {

			Collection<Subject> collection = storage.allSubjects();

			Iterator<Subject> it = null;
			it = collection.iterator();

			// Stays null on an empty subject list, leaving the combo with no value.
			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			// Propietat (columna) del contenidor
			ic.addContainerProperty("name", String.class, null);

			while (it.hasNext()) {

				Subject subject = it.next();

				if (firstItem == null) {
					firstItem = subject.getID();
				}
				// Nou ítem
				Item itemSubject = ic.addItem(subject.getID());

				itemSubject.getItemProperty("name").setValue(subject.getName());

			}
			// Assignem el contenidor al component
			subjects.setContainerDataSource(ic);

			// Columna del contenidor a mostrar
			subjects.setItemCaptionPropertyId("name");
			// set first item property value as current
			subjects.setValue(firstItem);
		}

		/**
		 * Load full list of Days Of Week into "dayofweek" combobox
		 * 
		 */  
		private void loadDaysofWeek() {

			String days[] = { locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_SUNDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_MONDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_TUESDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_WEDNESDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_THURSDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_FRIDAY"),
					locale.getString("CLASSBLOCKMANAGERLAYOUT_DAYOFWEEK_SATURDAY") };

			IndexedContainer icdaysofweek = new IndexedContainer();
			icdaysofweek.addContainerProperty("dayofweek", String.class, null);

			// Item ids run 1..7 and map to days[0..6], so 1 is Sunday and 7 is Saturday. This id
			// is the value stored as the classblock's day_of_week.
			// Item ids run from 1 to 7, and id i shows days[i - 1], so 1 is Sunday and 7 is
			// Saturday. The day_of_week stored in a Classblock and shown in the table uses this
			// same numbering.
			for (int i = 1; i < 8; i++) {
				Item dayofweekItem = icdaysofweek.addItem(i);
				dayofweekItem.getItemProperty("dayofweek").setValue(
						days[i - 1]);
			}

			// Assignem el contenidor al component
			dayofweek.setContainerDataSource(icdaysofweek);

			// Columna del contenidor a mostrar
			dayofweek.setItemCaptionPropertyId("dayofweek");
			// Preselects id 1, which is the Sunday entry.
			// Sunday (id 1) is preselected, so getSelectedDayofweek is never null after loading.
			dayofweek.setValue(1);
		}

		/**
		 * Load full list of groups from DB into groups combobox
		 * 
		 */ 
		private void loadGroups() {

			Collection<Group> collection = storage.allGroups();

			Iterator<Group> it = null;
			it = collection.iterator();

			// Stays null on an empty group list, leaving the combo with no value.
			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			// Propietat (columna) del contenidor
			ic.addContainerProperty("namegroup", String.class, null);

			while (it.hasNext()) {

				Group group = it.next();

				if (firstItem == null) {
					firstItem = group.getID();
				}

				// Nou ítem
				Item itemGroup = ic.addItem(group.getID());

				itemGroup.getItemProperty("namegroup")
						.setValue(group.getName());

			}

			// Assignem el contenidor al component
			groups.setContainerDataSource(ic);

			// Columna del contenidor a mostrar
			groups.setItemCaptionPropertyId("namegroup");
			// set first item property value as current
			groups.setValue(firstItem);

		}

		public void setHourStart(java.sql.Time time) {

			// Hour and minute items are the zero-padded strings from loadHours and loadMinutes
			// ("00".."23", "00".."59"), so the value is padded the same way to match an item id.
			// For example, 9:05 becomes "09" and "05"; an unpadded "9" would match no item.
			String hourString = String.valueOf(time.getHours());
			if (hourString.length() == 1) {
				hourString = "0" + hourString;
			}
			hourStart.setValue(hourString);
			// The minute is padded the same way to match the ids from loadMinutes. For example, 5
			// becomes "05".
			String minuteString = String.valueOf(time.getMinutes());
			if (minuteString.length() == 1) {
				minuteString = "0" + minuteString;
			}
			minuteStart.setValue(minuteString);
		}

		public void setHourEnd(java.sql.Time time) {

			// Same padding rule as setHourStart, applied to the end selects.
			String hourString = String.valueOf(time.getHours());
			if (hourString.length() == 1) {
				hourString = "0" + hourString;
			}
			hourEnd.setValue(hourString);

			String minuteString = String.valueOf(time.getMinutes());
			if (minuteString.length() == 1) {
				minuteString = "0" + minuteString;
			}
			minuteEnd.setValue(minuteString);
		}

		/**
		 * Selects the given teacher
		 * The id must exist in the container loaded by loadTeachers, or the combo shows no
		 * matching teacher.
		 * @param idteacher 
		 */
		public void setTeacher(int idteacher) {
			teachers.setValue(idteacher);
		}

		/**
		 * Selects the given term
		 * @param idterm 
		 */
		public void setTerm(int idterm) {
			terms.setValue(idterm);
		}

		/**
		 * Selects the given group
		 * @param idgroup 
		 */
		public void setGroup(int idgroup) {
			groups.setValue(idgroup);
		}

		/**
		 * Selects the given subject
		 * @param idsubject 
		 */
		public void setSubject(int idsubject) {
			subjects.setValue(idsubject);
		}

		public void setDayofweek(Integer idDay) {
			dayofweek.setValue(idDay);
		}

		/**
		 * These getters cast the selected item id to Integer. They return null when nothing is
		 * selected.
		 */
		public Integer getSelectedTeacher() {
			// Returns the selected item id, or null when the combo has no value, as when no
			// teachers were loaded.
			return (Integer) teachers.getValue();
		}

		public Integer getSelectedDayofweek() {
			// Returns a day number from 1 to 7 as set up by loadDaysofWeek.
			return (Integer) dayofweek.getValue();
		}

		public Integer getSelectTerm() {
			// Returns the selected term id, or null when no terms were loaded.
			return (Integer) terms.getValue();
		}

		public Integer getSelectedGroup() {
			return (Integer) groups.getValue();
		}

		public Integer getSelectedSubject() {
			return (Integer) subjects.getValue();
		}

		private void loadHours() {

			// Zero-pads 0..9 so every hour item is two characters, "00" to "23". The same strings
			// are used by setHourStart and getTimeStart.
			// Items already present in a select are not added again, so repeated refreshes still
			// leave 24 hour entries. Existing values are kept, and the selection is reset to "00".
			for (int i = 0; i < 24; i++) {
				String timeString = String.valueOf(i);
				if (timeString.length() == 1) {
					timeString = "0" + timeString;
				}
				hourStart.addItem(timeString);
				hourEnd.addItem(timeString);
			}
			// Both hour selects are reset to "00" on every load.
			hourStart.setValue("00");
			hourEnd.setValue("00");
		}

		private void loadMinutes() {

			// Zero-pads to "00".."59" for the same reason as the hours.
			// There are 60 minute entries, padded like the hours. The selection is reset to "00"
			// on every load.
			for (int i = 0; i < 60; i++) {
				String timeString = String.valueOf(i);
				if (timeString.length() == 1) {
					timeString = "0" + timeString;
				}
				minuteStart.addItem(timeString);
				minuteEnd.addItem(timeString);
			}
			// Both minute selects are reset to "00" on every load.
			minuteStart.setValue("00");
			minuteEnd.setValue("00");
		}

		public java.sql.Time getTimeStart() {

			// Builds the "hh:mm:ss" form that Time.valueOf requires, with seconds fixed at zero.
			// For example, "08" and "30" give "08:30:00". Time.valueOf throws
			// IllegalArgumentException for any other shape.
			String time = hourStart.getValue() + ":"
					+ minuteStart.getValue() + ":" + "00";
			// Time.valueOf accepts only "hh:mm:ss", so the selects must hold two-digit strings.
			// For example, "08" and "05" build "08:05:00". If the selects have not been loaded
			// yet, getValue is null and the string becomes "null:null:00", which valueOf rejects
			// with an IllegalArgumentException.
			return java.sql.Time.valueOf(time);
		}

		public java.sql.Time getTimeEnd() {

			String time = hourEnd.getValue() + ":"
					+ minuteEnd.getValue() + ":" + "00";
			return java.sql.Time.valueOf(time);
		}
	}

}
