/*
 * Lets a teacher record each student's attendance type for one classblock on one date. The first
 * attach stores the application, builds the components and fills the classblock table. After that,
 * changing the date refills that table, selecting a classblock refills the student table, and the
 * save button writes every student row's select back to storage. The refresh methods use the
 * components, so initLayout must run before any refresh, and app must be set before
 * refreshClassblocks reads app.user outside admin mode.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.Classblock;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Miss;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.core.Teacher;

/**
 * Where misses are recorded: the classblocks of a date, the students of the chosen one, and for
 * each student none, miss, delay or expulsion.
 */
@SuppressWarnings("serial")
public class TeacherMainLayout extends VerticalLayout {

	/**
	 * Null until the first attach, which also uses it as the sign that the layout is already
	 * built.
	 */
	private AttendancemanagerApplication app;
	/**
	 * Both are read from static fields of the application class when the layout is constructed.
	 */
	private ResourceBundle locale = AttendancemanagerApplication.locale;
	private DatabaseStorage storage = AttendancemanagerApplication.storage;

	/**
	 * In admin mode every teacher's classblocks are listed, otherwise only the logged-in user's.
	 */
	private boolean adminmode = false;

	private PopupDateField dateField;
	private Table classblocksTable;
	private Table studentsTable;
	private Button saveButton;

	/**
	 * Leaves adminmode false, so only the logged-in user's classblocks are listed.
	 */
	public TeacherMainLayout() {
	}

	public TeacherMainLayout(boolean admin) {
		this.adminmode = admin;
	}

	/**
	 * Creates the components and wires their listeners; it is called once, from attach, before the
	 * first refresh.
	 */
	private void initLayout() {
		dateField = new PopupDateField(locale.getString("JUSTIFIEDMISSESLAYOUT_TABLE_DATECOLUMN"));
		dateField.setResolution(PopupDateField.RESOLUTION_DAY);
		// Starting on today means the first refresh lists today's classblocks.
		dateField.setValue(new Date());
		// Immediate, so each date change reaches the server at once and the listener below reloads
		// the classblocks.
		dateField.setImmediate(true);

		classblocksTable = new Table();
		classblocksTable.setStyleName("striped");
		// Selectable and immediate, so picking a row fires the value change listener that loads
		// that classblock's students.
		classblocksTable.setSelectable(true);
		classblocksTable.setImmediate(true);
		classblocksTable.setWidth("100%");
		classblocksTable.setHeight(200);
		// The item ids are the Classblock objects themselves; these properties only hold the text
		// shown.
		classblocksTable.addContainerProperty("start", String.class, "");
		classblocksTable.addContainerProperty("end", String.class, "");
		classblocksTable.addContainerProperty("groupname", String.class, "");
		classblocksTable.addContainerProperty("subjectname", String.class, "");
		classblocksTable.addContainerProperty("teachername", String.class, "");
		classblocksTable.setColumnHeaders(new String[] {
				locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"),
				locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"),
				locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_GROUPNAME"),
				locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_SUBJECTNAME"),
				locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_TEACHERNAME") });

		studentsTable = new Table();
		studentsTable.setStyleName("striped");
		studentsTable.setWidth("100%");
		studentsTable.setHeight(300);
		studentsTable.addContainerProperty("surname1", String.class, "");
		studentsTable.addContainerProperty("surname2", String.class, "");
		studentsTable.addContainerProperty("name", String.class, "");
		// Each row holds its own NativeSelect component, and save reads the chosen value back out
		// of it.
		studentsTable.addContainerProperty("type", NativeSelect.class, null);
		studentsTable.setColumnHeaders(new String[] {
				locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"),
				locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"),
				locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				locale.getString("TEACHERMAINLAYOUT_TYPECOLUMN") });

		saveButton = new Button(locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
		saveButton.setStyleName("default");
		// Stays disabled until refreshStudents finds a selected classblock, so save always has one
		// to work with.
		saveButton.setEnabled(false);

		dateField.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				refreshClassblocks();
			}
		});
		classblocksTable.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				refreshStudents();
			}
		});
		saveButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				save();
			}
		});

		Panel classblocksPanel = new Panel(locale.getString("ADMINLAYOUT_CLASSBLOCKMANAGERTAB_CAPTION"));
		classblocksPanel.setStyleName("bubble");
		classblocksPanel.addComponent(dateField);
		classblocksPanel.addComponent(classblocksTable);

		Panel studentsPanel = new Panel(locale.getString("ADMINLAYOUT_STUDENTSMANAGERTAB_CAPTION"));
		studentsPanel.setStyleName("bubble");
		studentsPanel.addComponent(studentsTable);
		studentsPanel.addComponent(saveButton);

		addComponent(classblocksPanel);
		addComponent(studentsPanel);
		// Margins on the right and left only, none at the top or bottom.
		setMargin(false, true, false, true);
		setSpacing(true);
	}

	@Override
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// app.user is only known once the layout is attached to the application.
		this.app = (AttendancemanagerApplication) getApplication();
		initLayout();
		refreshClassblocks();
	}

	/**
	 * Lists the classblocks that apply to the chosen date: the user's own, or every teacher's in
	 * admin mode.
	 */
	private void refreshClassblocks() {
		Logger.log("TeacherMainLayout.refreshClassblocks()");
		// Cleared first, so with no date the table is left empty.
		classblocksTable.removeAllItems();
		Date date = (Date) dateField.getValue();
		if (date == null) {
			return;
		}
		// Maps teacher id to full name, built once per refresh so each row's teacher name is a map
		// lookup; a teacher missing from allTeachers gives a null cell.
		Map<Integer, String> teachers = new HashMap<Integer, String>();
		for (Teacher t : storage.allTeachers()) {
			teachers.put(t.getID(), t.getFullname());
		}
		// In admin mode 0 is passed instead of the user's id, so app.user is not read then.
		List<Classblock> classblocks = storage.getTeacherClassblocksOnDate(adminmode ? 0 : app.user.getID(), date);
		for (Classblock cb : classblocks) {
			// Using the Classblock as the item id makes classblocksTable.getValue() return it
			// directly in refreshStudents and save.
			Item item = classblocksTable.addItem(cb);
			item.getItemProperty("start").setValue(DatabaseStorage.timeFormat.format(cb.getStart()));
			item.getItemProperty("end").setValue(DatabaseStorage.timeFormat.format(cb.getEnd()));
			item.getItemProperty("groupname").setValue(storage.getGroupName(cb.getIDgroup()));
			item.getItemProperty("subjectname").setValue(storage.getSubject(cb.getIDSubject()).getName());
			item.getItemProperty("teachername").setValue(teachers.get(cb.getIDTeacher()));
		}
	}

	/**
	 * Lists the students of the chosen classblock's group, each with what is stored for the
	 * classblock and date. An excused miss is offered only where it is already stored.
	 */
	private void refreshStudents() {
		// Cleared first, so deselecting a classblock leaves no stale rows.
		studentsTable.removeAllItems();
		Classblock cb = (Classblock) classblocksTable.getValue();
		// The button follows the selection and is enabled only while a classblock is chosen.
		saveButton.setEnabled(cb != null);
		if (cb == null) {
			return;
		}
		Date date = (Date) dateField.getValue();
		for (Student s : storage.getStudentsCollection(cb.getIDgroup())) {
			// Only the first stored miss counts; with none, the row starts at 0, the no-selection
			// entry.
			List<Miss> misses = storage.getStudentMisses(s.getID(), cb.getID(), date);
			int stored = misses.isEmpty() ? 0 : misses.get(0).getType();
			NativeSelect type = new NativeSelect();
			// No empty entry is offered, so the user can only switch between the added types.
			type.setNullSelectionAllowed(false);
			type.addItem(0);
			type.setItemCaption(0, locale.getString("REPORTSLAYOUT_COMBOBOX_NOSELECTION"));
			// Type 2 is added only when it is already stored. With stored 0 the entries are 0, 1,
			// 3 and 4; with stored 2 they are 0, 1, 2, 3 and 4, so that row keeps 2 selected.
			for (int t : new int[] { 1, 2, 3, 4 }) {
				if (t != 2 || stored == 2) {
					type.addItem(t);
					type.setItemCaption(t, Miss.getDescription(t));
				}
			}
			type.setValue(stored);
			// The Student is the item id, and save casts it back to read the student's id.
			Item item = studentsTable.addItem(s);
			item.getItemProperty("surname1").setValue(s.getSurname1());
			item.getItemProperty("surname2").setValue(s.getSurname2());
			item.getItemProperty("name").setValue(s.getName());
			item.getItemProperty("type").setValue(type);
		}
	}

	/**
	 * Stores for every listed student exactly the type chosen for the classblock and date.
	 */
	private void save() {
		// The selection is non-null here because the button is enabled only while a classblock is
		// selected.
		Classblock cb = (Classblock) classblocksTable.getValue();
		Date date = (Date) dateField.getValue();
		for (Object s : studentsTable.getItemIds()) {
			NativeSelect type = (NativeSelect) studentsTable.getItem(s).getItemProperty("type").getValue();
			// Every row is passed to setMiss, rows at 0 included, so clearing a row's select is
			// also stored.
			storage.setMiss(((Student) s).getID(), cb.getID(), date, (Integer) type.getValue());
		}
		// Logged once, after all rows are written.
		Logger.log("TeacherMainLayout.save() classblock " + cb.getID() + " " + date);
		// Shown as a tray notification in the window that holds this layout.
		getWindow().showNotification(locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
				locale.getString("TEACHERMAINLAYOUT_SAVED_MESSAGE"), Window.Notification.TYPE_TRAY_NOTIFICATION);
	}
}
