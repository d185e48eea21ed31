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

public class ClassblockManagerLayout extends VerticalLayout {

	/**
	 * This is a confirmation dialog, created once and reused. Each opening first gets the id to
	 * delete.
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
					// idClassblock is set through setIdClassblock just before the window is shown.
					// Until then it holds 0.
					storage.deleteClassblock(idClassblock);
					getParent().getWindow().showNotification(
							locale
									.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale
									.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKDELETED"),
							Notification.TYPE_TRAY_NOTIFICATION);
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

			VerticalLayout layout1 = (VerticalLayout) this.getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			layout1.setSizeUndefined();

			setModal(true);
			setResizable(false);
		}

		private void setIdClassblock(Integer idClassblock) {
			this.idClassblock = idClassblock;
		}
	}

	/**
	 * This is a modal editor, created once and reused. setClassblock loads the row into it before
	 * each opening.
	 */
	private class EditClassblockWindow extends Window {
		public final ClassBlockLayout combos;
		private Classblock classblock;

		public EditClassblockWindow() {

			combos = new ClassBlockLayout();

			Button okButton = new Button(locale
					.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					// These setters change the same object passed to setClassblock. Its ID is left
					// unchanged, so the update targets the original row.
					classblock.setIDTeacher(combos.getSelectedTeacher());
					classblock.setIDTerm(combos.getSelectTerm());
					classblock.setIDGroup(combos.getSelectedGroup());
					classblock.setIDSubject(combos.getSelectedSubject());
					classblock.setDay_of_week(combos.getSelectedDayofweek());
					classblock.setStart(combos.getTimeStart());
					classblock.setEnd(combos.getTimeEnd());

					// The notification appears only when updateClassblock returns a non-zero
					// value. The table is reloaded and the row reselected either way.
					if (storage.updateClassblock(classblock).intValue() != 0) {
						getParent().getWindow().showNotification(
								locale
										.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
								locale
										.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKEDITED"),
								Notification.TYPE_TRAY_NOTIFICATION);
					}
					refreshLayout();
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

			VerticalLayout layout1 = (VerticalLayout) this.getContent();
			layout1.setSpacing(true);
			layout1.addComponent(layouts);
			layout1.setSizeUndefined();

			setModal(true);
			setResizable(false);

		}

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

			VerticalLayout layout1 = (VerticalLayout) this.getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			layout1.setSizeUndefined();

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
			(AttendancemanagerApplication.adminWindow).showNotification(
					"CARGA FINALIZADA", (String) finishLabel.getValue(),
					Notification.TYPE_TRAY_NOTIFICATION);

		}

		public void uploadFailed(Upload.FailedEvent event) {
			System.out
					.println("Ohhhh, no he podido insertar los bloques lectivos !!!");

			String errorMessage = locale
					.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			(AttendancemanagerApplication.adminWindow).showNotification("ERROR",
					(String) errorLabel.getValue(),
					Notification.TYPE_ERROR_MESSAGE);
		}

		public void refreshClassblocks() {
			storage.refreshTable(storage.getClassblocks(), classblocksTable);
		}
	};

	/**
	 * This is a modal form for a new class block. Its combos are reloaded on each opening.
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

					// The ID is 0 here. The row selected afterwards uses the id returned by
					// addClassblock.
					Classblock classblock = new Classblock(0,
							combos.getSelectTerm().intValue(), combos
									.getSelectedTeacher().intValue(), combos
									.getSelectedSubject().intValue(), combos
									.getSelectedGroup().intValue(),
							combos.getSelectedDayofweek().intValue(), combos
									.getTimeStart(), combos.getTimeEnd());

					Integer newclassblock = storage.addClassblock(classblock);

					getParent().getWindow().showNotification(
							locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							locale.getString("CLASSBLOCKMANAGERLAYOUT_TOOLTIP_CLASSBLOCKADDED"),
							Notification.TYPE_TRAY_NOTIFICATION);

					refreshLayout();
					setValuesDefault();
					// The returned id is used as the table item id to select the new row.
					classblocksTable.setValue(newclassblock);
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

			VerticalLayout layout1 = (VerticalLayout) this.getContent();
			layout1.setSpacing(true);
			layout1.addComponent(layouts);
			layout1.setSizeUndefined();

			setModal(true);
			setResizable(false);
		}

		private void setValuesDefault() {

		}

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

	/**
	 * These are read once, when the class is initialised, and shared by every instance. A later
	 * reassignment in AttendancemanagerApplication is not seen here.
	 */
	private static ResourceBundle locale = AttendancemanagerApplication.locale;
	private static DatabaseStorage storage = AttendancemanagerApplication.storage;

	private AttendancemanagerApplication app;
	private Button newButton, editButton, deleteButton, importButton, searchButton;
	private Table classblocksTable;

	private NewClassblockWindow newClassblockWindow;
	private EditClassblockWindow editClassblockWindow;
	private DeleteClassblockWindow deleteClassblockWindow;
	private ImportClassblockWindow importClassblockWindow;
	private SearchClassblockWindow searchClassblockWindow;

	private void initLayout() {

		newButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/clock_add.png"));
		newButton.setStyleName("default");

		editButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/clock_edit.png"));
		editButton.setEnabled(false);
		editButton.setStyleName("default");

		deleteButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/clock_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");

		importButton = new Button(
				locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/clock_go.png"));
		importButton.setStyleName("default");

		searchButton = new Button(
				locale
						.getString("GROUPMANAGERLAYOUT_SEARCHBUTTON_CAPTION"));
		searchButton.setIcon(new ThemeResource("img/magnifier.png"));
		searchButton.setStyleName("default");

		CssLayout toolbarclassblock = new CssLayout();
		toolbarclassblock.addComponent(newButton);
		toolbarclassblock.addComponent(editButton);
		toolbarclassblock.addComponent(deleteButton);
		toolbarclassblock.addComponent(importButton);
		toolbarclassblock.addComponent(searchButton);
		toolbarclassblock.setStyleName("toolbar");
		toolbarclassblock.setWidth("100%");

		classblocksTable = new Table();
		classblocksTable.setImmediate(true);
		classblocksTable.setColumnReorderingAllowed(true);
		classblocksTable.setColumnCollapsingAllowed(true);
		classblocksTable.setStyleName("striped");
		classblocksTable.setSizeFull();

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
		// The table fills the whole panel.
		vl.setExpandRatio(classblocksTable, 1.0f);
		vl.setSpacing(false);

		addComponent(toolbarclassblock);
		addComponent(subjectsPanel);
		setSizeFull();
		// Margins are set in the order top, right, bottom, left, so only the left and right
		// margins are on.
		setMargin(false, true, false, true);
		// The panel takes all the height left over after the toolbar.
		setExpandRatio(subjectsPanel, 1.0f);
		setSpacing(true);
	}

	@Override
	public void attach() {
		app = (AttendancemanagerApplication) getApplication();

		initLayout();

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

		String[] visiblecolumns = { "teachername", "termname", "groupname",
				"subjectname", "start", "end", "dayofweekstring" };

		// The headers below match visiblecolumns position by position, so the two arrays must
		// change together.
		classblocksTable.setVisibleColumns((Object[]) visiblecolumns);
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
		classblocksTable.setSelectable(true);
		classblocksTable.setMultiSelect(false);
		classblocksTable.setImmediate(true);
		// Edit and Delete are enabled only while a row is selected.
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

		newClassblockWindow = new NewClassblockWindow();
		newClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_NEWCLASSBLOCKWINDOW_CAPTION"));
		newButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {
				// The window is added only when it has no parent, meaning it is not already open.
				// The combos are refreshed on each opening.
				if (newClassblockWindow.getParent() == null) {
					newClassblockWindow.refreshCombos();
					getWindow().addWindow(newClassblockWindow);
				}
			}
		});

		editClassblockWindow = new EditClassblockWindow();
		editClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_EDITCLASSBLOCKWINDOW_CAPTION"));
		editButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {

				// The combos are reloaded before setClassblock runs. That way the teacher, term,
				// group and subject ids of the chosen row exist in the new containers when they
				// are set as values.
				editClassblockWindow.refreshCombos();

				// Edit is enabled only while the table has a selection (see the value change
				// listener), so the value is expected to be a row id here.
				Integer idItem = (Integer) classblocksTable.getValue();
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
				// The start and end columns hold strings, and Time.valueOf needs them in
				// "hh:mm:ss" form, for example "08:00:00".
				java.sql.Time start = java.sql.Time.valueOf((String) item
						.getItemProperty("start").getValue());
				java.sql.Time end = java.sql.Time.valueOf((String) item
						.getItemProperty("end").getValue());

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

		deleteClassblockWindow = new DeleteClassblockWindow();
		deleteClassblockWindow
				.setCaption(locale
						.getString("CLASSBLOCKMANAGERLAYOUT_DELETECLASSBLOCKWINDOW_CAPTION"));
		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(final Button.ClickEvent event) {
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
	 * This returns false when any of the group, teacher, term or subject lists is empty. The
	 * new-block handler calls intValue() on each selection, so it needs every list to have a
	 * selected item.
	 */
	private boolean isValid() {
		if (newClassblockWindow.combos.isEmptyGroups()
				|| newClassblockWindow.combos.isEmptyTeachers()
				|| newClassblockWindow.combos.isEmptyTerms()
				|| newClassblockWindow.combos.isEmptySubjects()) {
			return false;
		}
		return true;
	}

	/**
	 * The order matters here. isValid reads the combos of newClassblockWindow, so they must be
	 * reloaded before the New button state is decided.
	 */
	public void refreshLayout() {
		storage.refreshTable(storage.getClassblocks(), classblocksTable);
		newClassblockWindow.refreshCombos();
		editClassblockWindow.refreshCombos();
		if (!isValid()) {
			newButton.setEnabled(false);
		} else {
			newButton.setEnabled(true);
		}

	}

	/**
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
			// The grid has 8 rows and 10 columns. Every field spans all 10 columns, and row 3 is
			// left empty as a gap.
			GridLayout gl = new GridLayout();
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

			// Creating Teacher ComboBox
			teachers = new ComboBox(
					locale
							.getString("TEACHERSMANAGERLAYOUT_TEACHERSPANEL_CAPTION"));
			teachers.setSizeFull();
			teachers.setImmediate(true);
			teachers.setRequired(true);
			teachers.setInvalidAllowed(false);
			teachers.setNullSelectionAllowed(false);
			teachers.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			teachers.setReadThrough(true);

			subjects = new ComboBox(
					locale
							.getString("SUBJECTSMANAGERLAYOUT_SUBJECTSPANEL_CAPTION"));
			subjects.setSizeFull();
			subjects.setImmediate(true);
			subjects.setRequired(true);
			subjects.setInvalidAllowed(false);
			subjects.setNullSelectionAllowed(false);
			subjects.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			subjects.setReadThrough(true);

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

			terms = new ComboBox(
					locale
							.getString("TERMMANAGERLAYOUT_TERMSPANEL_CAPTION"));
			terms.setSizeFull();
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
		 * This reports whether the list loaded by loadTeachers has no entries.
		 */
		public Boolean isEmptyTeachers() {
			if (teachers.size() == 0)
				return true;

			return false;
		}

		public Boolean isEmptyTerms() {
			if (terms.size() == 0)
				return true;

			return false;
		}

		public Boolean isEmptySubjects() {
			if (subjects.size() == 0)
				return true;

			return false;
		}

		public Boolean isEmptyGroups() {
			if (groups.size() == 0)
				return true;

			return false;
		}

		private void loadTeachers() {

			Collection<Teacher> collection = storage.allTeachers();

			Iterator<Teacher> it = null;
			it = collection.iterator();

			Integer firstItem = null;

			IndexedContainer ict = new IndexedContainer();
			ict.addContainerProperty("fullname", String.class, null);

			while (it.hasNext()) {

				Teacher teacher = (Teacher) it.next();
				if (firstItem == null) {
					firstItem = teacher.getID();
				}

				Item itemTeacher = ict.addItem(teacher.getID());

				itemTeacher.getItemProperty("fullname").setValue(
						teacher.getFullname());

			}

			// Each load builds a new container and replaces the old one, so reloading never
			// duplicates entries.
			teachers.setContainerDataSource(ict);

			teachers.setItemCaptionPropertyId("fullname");
			// set first item property value as current
			teachers.setValue(firstItem);

		}

		private void loadTerms() {

			Collection<Term> collection = storage.allTerms();

			Iterator<Term> it = null;
			it = collection.iterator();

			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("nameterm", String.class, null);

			while (it.hasNext()) {

				Term term = (Term) it.next();
				if (firstItem == null) {
					firstItem = term.getID();
				}

				Item itemTerm = ic.addItem(term.getID());

				itemTerm.getItemProperty("nameterm")
						.setValue(term.getName());

			}

			terms.setContainerDataSource(ic);

			terms.setItemCaptionPropertyId("nameterm");
			// set first item property value as current
			terms.setValue(firstItem);
		}

		private void loadSubjects() {

			Collection<Subject> collection = storage.allSubjects();

			Iterator<Subject> it = null;
			it = collection.iterator();

			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("name", String.class, null);

			while (it.hasNext()) {

				Subject subject = (Subject) it.next();

				if (firstItem == null) {
					firstItem = subject.getID();
				}
				Item itemSubject = ic.addItem(subject.getID());

				itemSubject.getItemProperty("name").setValue(subject.getName());

			}
			subjects.setContainerDataSource(ic);

			subjects.setItemCaptionPropertyId("name");
			// set first item property value as current
			subjects.setValue(firstItem);
		}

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

			// Item ids run from 1 to 7, and id i shows days[i - 1], so 1 is Sunday and 7 is
			// Saturday. The day_of_week stored in a Classblock and shown in the table uses this
			// same numbering.
			for (int i = 1; i < 8; i++) {
				Item dayofweekItem = icdaysofweek.addItem(i);
				dayofweekItem.getItemProperty("dayofweek").setValue(
						days[i - 1]);
			}

			dayofweek.setContainerDataSource(icdaysofweek);

			dayofweek.setItemCaptionPropertyId("dayofweek");
			// Sunday (id 1) is preselected, so getSelectedDayofweek is never null after loading.
			dayofweek.setValue(1);
		}

		private void loadGroups() {

			Collection<Group> collection = storage.allGroups();

			Iterator<Group> it = null;
			it = collection.iterator();

			Integer firstItem = null;

			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("namegroup", String.class, null);

			while (it.hasNext()) {

				Group group = (Group) it.next();

				if (firstItem == null) {
					firstItem = group.getID();
				}

				Item itemGroup = ic.addItem(group.getID());

				itemGroup.getItemProperty("namegroup")
						.setValue(group.getName());

			}

			groups.setContainerDataSource(ic);

			groups.setItemCaptionPropertyId("namegroup");
			// set first item property value as current
			groups.setValue(firstItem);

		}

		public void setHourStart(java.sql.Time hour) {

			// The hour is padded to two digits so that it equals one of the item ids added by
			// loadHours. For example, 8 becomes "08". An unpadded "8" is not among the select's
			// items.
			String hourString = String.valueOf(hour.getHours());
			if (hourString.length() == 1) {
				hourString = "0" + hourString;
			}
			hourStart.setValue(hourString);
			// The minute is padded the same way to match the ids from loadMinutes. For example, 5
			// becomes "05".
			String minuteString = String.valueOf(hour.getMinutes());
			if (minuteString.length() == 1) {
				minuteString = "0" + minuteString;
			}
			minuteStart.setValue(minuteString);
		}

		public void setHourEnd(java.sql.Time hour) {

			String hourString = String.valueOf(hour.getHours());
			if (hourString.length() == 1) {
				hourString = "0" + hourString;
			}
			hourEnd.setValue(hourString);

			String minuteString = String.valueOf(hour.getMinutes());
			if (minuteString.length() == 1) {
				minuteString = "0" + minuteString;
			}
			minuteEnd.setValue(minuteString);
		}

		/**
		 * The id must exist in the container loaded by loadTeachers, or the combo shows no
		 * matching teacher.
		 */
		public void setTeacher(int idteacher) {
			teachers.setValue(idteacher);
		}

		public void setTerm(int idterm) {
			terms.setValue(idterm);
		}

		public void setGroup(int idgroup) {
			groups.setValue(idgroup);
		}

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
			Integer result = (Integer) teachers.getValue();
			return result;
		}

		public Integer getSelectedDayofweek() {
			Integer result = (Integer) dayofweek.getValue();
			return result;
		}

		public Integer getSelectTerm() {
			Integer result = (Integer) terms.getValue();
			return result;
		}

		public Integer getSelectedGroup() {
			Integer result = (Integer) groups.getValue();
			return result;
		}

		public Integer getSelectedSubject() {
			Integer result = (Integer) subjects.getValue();
			return result;
		}

		private void loadHours() {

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
			hourStart.setValue("00");
			hourEnd.setValue("00");
		}

		private void loadMinutes() {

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
			minuteStart.setValue("00");
			minuteEnd.setValue("00");
		}

		public java.sql.Time getTimeStart() {

			String hour = hourStart.getValue() + ":"
					+ minuteStart.getValue() + ":" + "00";
			// Time.valueOf accepts only "hh:mm:ss", so the selects must hold two-digit strings.
			// For example, "08" and "05" build "08:05:00". If the selects have not been loaded
			// yet, getValue is null and the string becomes "null:null:00", which valueOf rejects
			// with an IllegalArgumentException.
			java.sql.Time result = java.sql.Time.valueOf(hour);
			return result;
		}

		public java.sql.Time getTimeEnd() {

			String hour = hourEnd.getValue() + ":"
					+ minuteEnd.getValue() + ":" + "00";
			java.sql.Time result = java.sql.Time.valueOf(hour);
			return result;
		}
	}

}
