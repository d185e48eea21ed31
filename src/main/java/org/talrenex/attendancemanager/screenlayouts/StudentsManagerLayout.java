package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.EmailValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ClassResource;
import com.vaadin.terminal.StreamResource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.SplitPanel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.core.Contact;
import org.talrenex.attendancemanager.core.MyUploader;
import org.talrenex.attendancemanager.core.Student;

/**
 * Administration screen for students. The students table drives the screen: selecting a row loads
 * that student's groups into two tables and enables the per-student buttons.
 *
 * Screen for managing students: a toolbar, the student table, and two group tables that list which
 * groups the selected student is in and which it isn't, plus modal dialogs for new, edit, delete,
 * import and contacts. Almost all behaviour is keyed on the single selection in studentsTable.
 */
public class StudentsManagerLayout extends VerticalLayout {
	/**
	 * Set on every attach from getApplication().
	 */
	private AttendancemanagerApplication app;

	// Toolbar
	// Botones de la barra de herramientas de los estudiantes
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button importButton;
	
	private Button addgroupButton;
	private Button removegroupButton;

	private Button contactsButton;

	// Tables
	// Tablas de grupos
	private Table studentsTable;
	private Table groupStudentsTable;
	private Table groupNoStudentsTable;

	// Windows
	// Dialogos (ventanas)
	private NewStudentWindow newStudentWindow;
	private EditStudentWindow editStudentWindow;
	private DeleteStudentWindow deleteStudentWindow;
	private ImportStudentWindow importStudentWindow;
	private MultiContactsWindow multiContactsWindow;
	
	private Table contactsTable;
	
	/**
	 * This is the uploader shared by EditStudentWindow. The edit handler loads the selected
	 * student's photo into it before each opening.
	 */
	private MyUploader uploadEdit = new MyUploader();
	private Embedded photoStudent = new Embedded();
	
	public StudentsManagerLayout() {
		
	}
	
	// Inicializacion del layout de la interficie
	private void initLayout() {

		//addgroupButton
		addgroupButton = new Button();
		addgroupButton.setIcon(new ThemeResource("img/24-em-up.png"));
		// The group and per-student buttons start disabled. The table listeners in attach enable
		// them once there is a selection.
		// The button starts disabled and is enabled only while rows are selected in the matching
		// group table.
		addgroupButton.setEnabled(false);
		addgroupButton.setWidth("100%");
		addgroupButton.setStyleName("small");

		//removegroupButton
		removegroupButton = new Button();
		removegroupButton.setIcon(new ThemeResource("img/24-em-down.png"));
		removegroupButton.setEnabled(false);
		removegroupButton.setWidth("100%");
		removegroupButton.setStyleName("small");

		// Inicializacion de los botones de la barra de herramientas de los estudiantes
		//newButton
		newButton = new Button();
		newButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/user_add.png"));
		newButton.setStyleName("default");

		//editButton
		editButton = new Button();
		editButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/user_edit.png"));
		// Edit, delete and contacts start disabled; studentsTable's listener enables them when a
		// student is selected.
		editButton.setEnabled(false);
		editButton.setStyleName("default");

		//deleteButton
		deleteButton = new Button();
		deleteButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/user_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");

		//importButton
		importButton = new Button();
		importButton.setCaption(AttendancemanagerApplication.locale
				.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/user_go.png"));
		importButton.setStyleName("default");

		//contactsButton
		contactsButton = new Button();
		contactsButton.setCaption(AttendancemanagerApplication.locale
				.getString("STUDENTCONTACT_CONTACT"));
		contactsButton.setIcon(new ThemeResource("img/user_add.png"));
		contactsButton.setEnabled(false);
		contactsButton.setStyleName("default");

		//toolbarstudents
		// Creamos la barra de herramientas
		CssLayout toolbarstudents = new CssLayout();
		toolbarstudents.addComponent(newButton);
		toolbarstudents.addComponent(editButton);
		toolbarstudents.addComponent(deleteButton);
		toolbarstudents.addComponent(importButton);
		toolbarstudents.addComponent(contactsButton);

		toolbarstudents.setStyleName("toolbar");
		toolbarstudents.setWidth("100%");

		//toolbargroupsnostudent
		HorizontalLayout toolbargroupsnostudent = new HorizontalLayout();
		toolbargroupsnostudent.addComponent(addgroupButton);
		toolbargroupsnostudent.setSpacing(true);
		toolbargroupsnostudent.setMargin(false);
		toolbargroupsnostudent.setWidth("100%");
		// Expand ratio 1 with 100% width stretches the single button across the row.
		// Expand ratio and alignment can only be set on a component already added to the layout,
		// so these calls must follow addComponent.
		toolbargroupsnostudent.setExpandRatio(addgroupButton, 1);
		toolbargroupsnostudent.setComponentAlignment(addgroupButton,
				Alignment.MIDDLE_CENTER);

		//toolbargroupsstudent
		HorizontalLayout toolbargroupsstudent = new HorizontalLayout();
		toolbargroupsstudent.addComponent(removegroupButton);
		toolbargroupsstudent.setSpacing(true);
		toolbargroupsstudent.setMargin(false);
		toolbargroupsstudent.setWidth("100%");
		toolbargroupsstudent.setExpandRatio(removegroupButton, 1);
		toolbargroupsstudent.setComponentAlignment(removegroupButton,
				Alignment.MIDDLE_CENTER);

		// Inicializacion de las tablas
		//studentsTable
		studentsTable = new Table();
		studentsTable.setImmediate(true);
		studentsTable.setColumnReorderingAllowed(true);
		studentsTable.setColumnCollapsingAllowed(true);
		studentsTable.setStyleName("striped");
		studentsTable.setSizeFull();

		contactsTable = new Table();
		contactsTable.setImmediate(true);
		contactsTable.setColumnReorderingAllowed(true);
		contactsTable.setColumnCollapsingAllowed(true);
		contactsTable.setStyleName("striped");
		// This is a fixed height of 200 pixels (the default unit), so the table fits under the
		// form in the contacts window.
		contactsTable.setHeight(200);

		//groupStudentsTable
		groupStudentsTable = new Table();
		groupStudentsTable.setImmediate(true);
		groupStudentsTable.setColumnReorderingAllowed(true);
		groupStudentsTable.setColumnCollapsingAllowed(true);
		groupStudentsTable.setStyleName("striped");
		groupStudentsTable.setSizeFull();

		//groupNoStudentsTable
		groupNoStudentsTable = new Table();
		groupNoStudentsTable.setImmediate(true);
		groupNoStudentsTable.setColumnReorderingAllowed(true);
		groupNoStudentsTable.setColumnCollapsingAllowed(true);
		groupNoStudentsTable.setStyleName("striped");
		groupNoStudentsTable.setSizeFull();

		//studentsPanel
		// Creamos el panel que contendra la tabla de estudiantes
		Panel studentsPanel = new Panel();
		studentsPanel.setCaption(AttendancemanagerApplication.locale
				.getString("STUDENTSMANAGERLAYOUT_STUDENTSPANEL_CAPTION"));
		studentsPanel.addComponent(studentsTable);
		studentsPanel.setSizeFull();
		studentsPanel.setStyleName("bubble");
		studentsPanel.setIcon(new ThemeResource("img/user.png"));
		// The panel content needs a full size so that the table's full size has a defined height
		// to fill.
		// Full-size content gives the expand ratio set below some height to distribute.
		studentsPanel.getContent().setSizeFull();

		//groupsstudentsPanel
		// Creamos el panel que contendra la tabla de grupos a los que
		// pertenece el estudiante
		Panel groupsstudentsPanel = new Panel();
		groupsstudentsPanel
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_GROUPSSTUDENTSPANEL_CAPTION"));
		groupsstudentsPanel.addComponent(groupStudentsTable);
		groupsstudentsPanel.addComponent(toolbargroupsstudent);
		groupsstudentsPanel.setSizeFull();
		groupsstudentsPanel.setStyleName("bubble");
		groupsstudentsPanel.setIcon(new ThemeResource("img/group.png"));
		groupsstudentsPanel.getContent().setSizeFull();

		//groupsNoStudentPanel
		// Creamos el panel que contendra la tabla de grupos a los que
		// no pertenece el estudiante
		Panel groupsNoStudentPanel = new Panel();
		groupsNoStudentPanel
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_GROUPSNOSTUDENTSPANEL_CAPTION"));
		groupsNoStudentPanel.addComponent(groupNoStudentsTable);
		groupsNoStudentPanel.setSizeFull();
		groupsNoStudentPanel.setStyleName("bubble");
		groupsNoStudentPanel.setIcon(new ThemeResource("img/group.png"));
		groupsNoStudentPanel.getContent().setSizeFull();

		// A panel's default content is a VerticalLayout, which is what makes this cast hold.
		// Without margins and with expand ratio 1, the table fills the whole panel.
		// A Panel's default content is a VerticalLayout, which this cast relies on. Expand ratio 1
		// lets the table take the height left over in the panel.
		VerticalLayout vl = (VerticalLayout) groupsNoStudentPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(groupNoStudentsTable, 1);
		vl.setSpacing(false);

		vl = (VerticalLayout) groupsstudentsPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(groupStudentsTable, 1);
		vl.setSpacing(false);

		vl = (VerticalLayout) studentsPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(studentsTable, 1);
		vl.setSpacing(false);

		VerticalLayout groupsnostudentLayout = new VerticalLayout();
		groupsnostudentLayout.addComponent(toolbargroupsnostudent);
		groupsnostudentLayout.addComponent(groupsNoStudentPanel);

		groupsnostudentLayout.setSizeFull();
		// The toolbar keeps its natural height, and the groups panel takes all remaining space.
		groupsnostudentLayout.setExpandRatio(groupsNoStudentPanel, 1);

		// 0 and 1 are SplitPanel orientation values. The inner and outer splits use different
		// ones, so they divide in opposite directions.
		// The first component added goes to the top of a vertical split and to the left of a
		// horizontal one.
		SplitPanel tablesGroupsSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_VERTICAL);
		tablesGroupsSplitPanel.addComponent(groupsstudentsPanel);
		tablesGroupsSplitPanel.addComponent(groupsnostudentLayout);
		tablesGroupsSplitPanel.setSizeFull();

		//tablesSplitPanel
		// Creamos el panel que contendra todas las tablas
		SplitPanel tablesSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_HORIZONTAL);
		tablesSplitPanel.addComponent(studentsPanel);
		tablesSplitPanel.addComponent(tablesGroupsSplitPanel);
		tablesSplitPanel.setSizeFull();

		// Creamos el layout principal del componente
		addComponent(toolbarstudents);
		addComponent(tablesSplitPanel);
		setSizeFull();
		// Margins are set on the left and right only (the order is top, right, bottom, left).
		setMargin(false, true, false, true);
		// The split area takes all the height below the toolbar.
		setExpandRatio(tablesSplitPanel, 1);
		setSpacing(true);

	}

	/**
	 * All components are built here rather than in the empty constructor, because getApplication()
	 * only returns the application once the layout is attached.
	 */
	@Override
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// The layout is built here, after getApplication() becomes available. All toolbar, table
		// and dialog fields stay null until attach runs.
		app = (AttendancemanagerApplication) getApplication();

		// Inicializacion del layout del componente
		// This must run before anything below, since every later step uses the tables and buttons
		// it creates.
		initLayout();

		// Init students table container
		// Aniadimos los contenedores de propiedades a la tabla y le aplicamos
		// las cabeceras
		studentsTable.addContainerProperty("surname1", String.class, "");
		studentsTable.addContainerProperty("surname2", String.class, "");
		studentsTable.addContainerProperty("name", String.class, "");
		studentsTable.addContainerProperty("email", String.class, "");
		studentsTable.addContainerProperty("smsphone", String.class, "");
		// Headers are matched to columns by position, so this array must list exactly the five
		// properties above, in the same order.
		studentsTable
				.setColumnHeaders(new String[] {
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE") });
		// Load from storage into students Table
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage
						.getStudentsQueryContainer(), studentsTable);
		// Single selection makes the table value one Integer item id, not a Set.
		studentsTable.setSelectable(true);
		studentsTable.setMultiSelect(false);
		studentsTable.setImmediate(true);

		// Aniadimos los contenedores de propiedades a la tabla de contactos y le aplicamos
		// las cabeceras
		contactsTable.addContainerProperty("surname1", String.class, "");
		contactsTable.addContainerProperty("surname2", String.class, "");
		contactsTable.addContainerProperty("name", String.class, "");
		contactsTable.addContainerProperty("parent", String.class, "");
		contactsTable.addContainerProperty("smsphone", String.class, "");
		contactsTable.addContainerProperty("phone", String.class, "");
		contactsTable.addContainerProperty("address", String.class, "");
		contactsTable.addContainerProperty("priority", CheckBox.class, "");
		// The header order must match the eight properties above, including priority last.
		contactsTable
				.setColumnHeaders(new String[] {
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_SURNAME1"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_SURNAME2"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_NAME"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_PARENT"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_SMSPHONE"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_PHONE"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_ADDRESS"),
						AttendancemanagerApplication.locale
								.getString("STUDENTCONTACT_PRIORITY") });
		contactsTable.setSelectable(true);
		contactsTable.setMultiSelect(false);
		contactsTable.setImmediate(true);
		
		// init groups table container
		groupStudentsTable.addContainerProperty("name", String.class, "");
		groupStudentsTable.addContainerProperty("comment", String.class, "");
		groupStudentsTable
				.setColumnHeaders(new String[] {
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT") });
		//setup groupStudentsTable
		groupStudentsTable.setSelectable(true);
		groupStudentsTable.setMultiSelect(true);
		groupStudentsTable.setImmediate(true);

		// Enable the remove button while groups are selected
		// Listener de la tabla de grupos a los que ya pertenece el alumno.
		// Hace que podamos eliminar grupos a los que pertenece el alumno.
		groupStudentsTable.addListener(new Property.ValueChangeListener() {

			@SuppressWarnings("unchecked")
			public void valueChange(Property.ValueChangeEvent event) {
				// The value of a multi-select table is a Set of item ids. The cast would fail if
				// setMultiSelect(true) above were removed. An empty Set means nothing is selected
				// and disables the button.
				// In multi-select mode the value is a Set of item ids. The matching button is
				// enabled only while that Set holds at least one id; null and empty both disable
				// it.
				Set<?> value = (Set<Integer>) event.getProperty().getValue();

				if (value != null && value.size() != 0) {
					removegroupButton.setEnabled(true);
				} else {
					removegroupButton.setEnabled(false);
				}
			}
		});

		// Listener de la tabla de grupos a los que no pertenece el alumno.
		// Este listener hace que podamos añadir grupos a los estudiantes
		// init groups table container
		groupNoStudentsTable.addContainerProperty("name", String.class, "");
		groupNoStudentsTable.addContainerProperty("comment", String.class, "");
		groupNoStudentsTable
				.setColumnHeaders(new String[] {
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
						AttendancemanagerApplication.locale
								.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT") });
		//setup groupNoStudentsTable
		groupNoStudentsTable.setSelectable(true);
		groupNoStudentsTable.setMultiSelect(true);
		groupNoStudentsTable.setImmediate(true);
		// Enable the add button while groups are selected
		groupNoStudentsTable.addListener(new Property.ValueChangeListener() {

			@SuppressWarnings("unchecked")
			public void valueChange(Property.ValueChangeEvent event) {
				Set<?> value = (Set<Integer>) event.getProperty().getValue();

				if (value != null && value.size() != 0) {
					addgroupButton.setEnabled(true);
				} else {
					addgroupButton.setEnabled(false);
				}

			}
		});

		// Listener de la tabla de alumnos.
		// Hace que cuando seleccionamos un estudiante podamos ver los grupos a
		// los que pertenece el alumno y donde no esta inscrito.
		studentsTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				// The item ids of the students table are treated as Integer student ids everywhere
				// in this class. A null value means no row is selected.
				// Obtenemos el id del estudiante seleccionado
				Object value = studentsTable.getValue();
				// studentsTable is single-select, so the value is one Integer item id (the student
				// id) or null. The edit, delete and contacts handlers cast this value without a
				// null check and rely on their buttons being disabled while it is null.
				// Loading the groups also clears any group selection, so the add and remove
				// buttons are left to the listeners of the two group tables.
				if (value != null) {
					// load groups student
					refreshGroups((Integer) value);

					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
					contactsButton.setEnabled(true);

				} else {
					// With no student selected, both group tables are emptied and every button
					// that needs a student or a group selection is disabled.
					// With no student selected, both group lists are emptied and the group buttons
					// disabled, because their handlers read studentsTable's value as the student
					// id.
					groupStudentsTable.removeAllItems();
					groupNoStudentsTable.removeAllItems();

					editButton.setEnabled(false);
					deleteButton.setEnabled(false);
					contactsButton.setEnabled(false);

					removegroupButton.setEnabled(false);
					addgroupButton.setEnabled(false);
				}
			}
		});

		// Create windows
		// Creamos los objetos de los dialogos
		newStudentWindow = new NewStudentWindow();
		newStudentWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION"));

		editStudentWindow = new EditStudentWindow();
		editStudentWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_EDITSTUDENTWINDOW_CAPTION"));

		deleteStudentWindow = new DeleteStudentWindow();
		deleteStudentWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_DELETESTUDENTWINDOW_CAPTION"));
		
		multiContactsWindow = new MultiContactsWindow();
		multiContactsWindow.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_CONTACT"));
		
		try {
			importStudentWindow = new ImportStudentWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		importStudentWindow
				.setCaption(AttendancemanagerApplication.locale
						.getString("STUDENTSMANAGERLAYOUT_IMPORTSTUDENTWINDOW_CAPTION"));

		//Link toolbar buttons with windows
		// Newbutton
		// Añadimos un listener al boton de nuevo alumno para que se muestre
		// el dialogo de nuevo alumno.
		newButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				//Open the new student window
				// The dialog opens only when it is not already shown, so a second click while it
				// is open does nothing.
				if (newStudentWindow.getParent() == null) {
					getWindow().addWindow(newStudentWindow);
				}
			}
		});

		// EditStudent button
		// Añadimos un listener al boton de editar alumno para que se muestre
		// el dialogo de editar alumno
		editButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				//Get properties
				Integer idItem = (Integer) studentsTable.getValue();
				// The edit button is only enabled while a row is selected, so the item lookup is
				// expected to find a row here.
				Item item = studentsTable.getItem(idItem);

				Integer idStudent = (Integer) studentsTable.getValue();
				// The form is filled from the selected table row, not from storage. Only the photo
				// is loaded from storage.
				String name = (String) item.getItemProperty("name").getValue();
				String surname1 = (String) item.getItemProperty("surname1")
						.getValue();
				String surname2 = (String) item.getItemProperty("surname2")
						.getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String smsphone = (String) item.getItemProperty("smsphone")
						.getValue();

				// Copy properties to the editStudentForm
				editStudentWindow.setIdStudent(idStudent);
				
				// The form is filled from the table row rather than from storage, so it shows the
				// values of the last table reload.
				editStudentWindow.studentForm.getField("name").setValue(name);
				editStudentWindow.studentForm.getField("surname1").setValue(
						surname1);
				editStudentWindow.studentForm.getField("surname2").setValue(
						surname2);
				editStudentWindow.studentForm.getField("email").setValue(email);
				editStudentWindow.studentForm.getField("smsphone").setValue(
						smsphone);
				
				Student s = AttendancemanagerApplication.storage.getStudent(idStudent);
				// This loads the student's stored photo into uploadEdit before the window opens.
				uploadEdit.setImagePanel(s, getParent().getApplication());
				
				//Open the edit student window
				getWindow().addWindow(editStudentWindow);
			}
		});

		//DeleteStudent button
		// Añadimos un listener al boton de eliminar alumno para que se muestre
		// el dialogo de eliminar alumno.
		deleteButton.addListener(new Button.ClickListener() {
			// The row values are copied into a Student for the delete window. The window keeps
			// that object until the next setStudent call.
			public void buttonClick(Button.ClickEvent event) {
				//Get properties
				Integer idItem = (Integer) studentsTable.getValue();
				Item item = studentsTable.getItem(idItem);

				Integer idStudent = (Integer) studentsTable.getValue();
				String name = (String) item.getItemProperty("name").getValue();
				String surname1 = (String) item.getItemProperty("surname1")
						.getValue();
				String surname2 = (String) item.getItemProperty("surname2")
						.getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String smsphone = (String) item.getItemProperty("smsphone")
						.getValue();

				// Set the student to delete in the window
				// The dialog keeps this Student until the next setStudent, and its OK handler
				// deletes whichever one was set last.
				deleteStudentWindow.setStudent(new Student(idStudent, surname1,
						surname2, name, email, smsphone));
				//Open the delete student window
				getWindow().addWindow(deleteStudentWindow);
			}
		});

		//Import button
		// Añadimos un listener al boton de importar alumnos para que se muestre
		// el dialogo de importar alumnos.
		importButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				//Open the importstudent window
				getWindow().addWindow(importStudentWindow);
			}
		});

		//Contacts students button
		// Añadimos un Listener al boton de contactos para que se muestre
		// el dialogo de contactos
		contactsButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				
				// Tomamos el código del estudiante
				// This click handler can only run while a student is selected, because the
				// contacts button is disabled otherwise.
				Integer idStudent = (Integer) studentsTable.getValue();
				// Obtenemos la colección de contactos que tiene el estudiante
				AttendancemanagerApplication.storage
						.getContactCollection(idStudent);
				
				Student student = AttendancemanagerApplication.storage.getStudent(idStudent);
				// Photo and contacts are reloaded only when the window is not already open.
				if (multiContactsWindow.getParent() == null) {
					// The default picture is set first and replaced only when the student has
					// stored photo bytes. A student without a photo therefore never shows the
					// picture of the student viewed before.
					photoStudent.setSource(
					new ClassResource("screenlayouts/logininfo/User.png", getApplication()));
					
					StreamResource imagePhoto = student.getImageResource(getApplication(), idStudent.toString());
					if (student.getBytePhotoArray() != null) {
						photoStudent.setSource(imagePhoto);
					}
					
					multiContactsWindow.setPhotoStudent(photoStudent);

					refreshContactsTable(contactsTable, idStudent);
					
					//Open the contacts student window
					getWindow().addWindow(multiContactsWindow);
				}

			}
		});

		// Add student to group button
		// Añadimos un listener al boton añadir estudiante a grupo para que
		// se agregue el grupo elegido al estudiante elegido.
		addgroupButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				@SuppressWarnings("unchecked")
				Set<Integer> value = (Set<Integer>) groupNoStudentsTable
						.getValue();

				// Nothing is done when no group is selected.
				if (value == null || value.size() <= 0)
					return;

				Iterator<?> it = value.iterator();

				// Obtenemos el id del alumno
				// The student id is read when the button is clicked. The button can only be enabled
				// after a student is selected, because the group tables are only filled then.
				Integer idstudent = (Integer) studentsTable.getValue();

				// Obtenemos el id de cada grupo seleccionado
				while (it.hasNext()) {
					// The item ids of the group tables are used directly as group ids.
					Integer idgroup = (Integer) it.next();
					// Each selected group is added on its own call, so picking three groups makes
					// three storage calls before a single refresh.
					// addStudentToGroup takes the student id first. deleteStudentFromGroup, used
					// by the remove button, takes the group id first.
					AttendancemanagerApplication.storage.addStudentToGroup(
							idstudent, idgroup);
				}

				Integer itemid = (Integer) studentsTable.getValue();
				refreshGroups(idstudent);

			}
		});

		//remove student of group button
		// Añadimos un listener al boton eliminar alumno del grupo para que
		// se elimine la pertenencia del grupo seleccionado al estudiante
		// seleccionado
		removegroupButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				@SuppressWarnings("unchecked")
				Set<Integer> value = (Set<Integer>) groupStudentsTable
						.getValue();

				if (value == null || value.size() <= 0)
					return;

				Iterator<?> it = value.iterator();

				// Obtenemos el id del alumno
				Integer idstudent = (Integer) studentsTable.getValue();

				// Obtenemos el id de cada grupo seleccionado
				while (it.hasNext()) {
					Integer idgroup = (Integer) it.next();
					// The argument order here is group id then student id, the reverse of
					// addStudentToGroup.
					AttendancemanagerApplication.storage
							.deleteStudentFromGroup(idgroup, idstudent);
				}

				// Reloading both tables moves the changed groups from one table to the other and
				// drops the old selection.
				refreshGroups(idstudent);

			}
		});
	}

	/**
	 * Refresh the layout and all components going to the database
	 */
	public void refreshLayout() {
		refreshStudents();
	}

	/**
	 * Refresh the students table, keeping the selected student
	 *
	 * The selected id is read before the reload and set again afterwards, so the same student
	 * stays selected. If nothing was selected, nothing is restored.
	 */
	public void refreshStudents() {
		// Setting the selection again fires the students table listener, so the group tables are
		// reloaded too.
		Integer id = (Integer) studentsTable.getValue();
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage
						.getStudentsQueryContainer(), studentsTable);

		// With no previous selection nothing is reselected, and the group tables stay empty.
		if (id != null)
			studentsTable.setValue(id);
	}

	/**
	 * Refresh both groups tables for the given student
	 *
	 * This reloads both group tables for one student: the groups it belongs to and the groups it
	 * does not. A group added or removed therefore moves from one list to the other.
	 */
	public void refreshGroups(Integer idstudent) {
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage
						.getGroupsOfStudentQueryContainer(idstudent),
				groupStudentsTable);

		AttendancemanagerApplication.storage
				.refreshTable(
						AttendancemanagerApplication.storage
								.getGroupsHaveNotStudentGroupQueryContainer(idstudent),
						groupNoStudentsTable);

	}

	public void selectStudents() {

	}

	/****************************************************************************/
	// Clase para la ventana de borrar estudiante
	/**
	 * Class Delete window
	 * Extends Window
	 * Contains the layout for delete a student. 
	 *
	 */
	private class DeleteStudentWindow extends Window {
		// Student to delete
		/**
		 * The placeholder keeps student non-null before the first setStudent.
		 */
		private Student student = new Student(0, "", "", "", "", "");
		/**
		 * Shows the confirmation message, which is rendered as XHTML.
		 */
		private Label messageLabel;

		/**
		 * Confirmation dialog. The student to delete is set from outside through setStudent before
		 * it opens.
		 *
		 * This is a modal confirmation dialog for deleting the Student given through setStudent.
		 */
		public DeleteStudentWindow() {
			// Set the image
			// Creamos el icono de la ventana de borrar alumno
			Embedded warningEmbedded = new Embedded(null, new ThemeResource(
					"img/Warning_icon.png"));

			// Set the text
			// Creamos al label que contendra los datos en formato HTML
			messageLabel = new Label();
			// Obtenemos la cadena del bundle que contiene el formato.
			// The localized message is shown without the student's name. The name only appears in
			// the notification after deleting.
			String messageString = AttendancemanagerApplication.locale
					.getString("STUDENTSMANAGERLAYOUT_DELETEWINDOW_MESSAGE");

			// Aniadimos al label la cadena que contiene el formato
			messageLabel.setValue(messageString);
			messageLabel.setStyleName("h3");
			// The bundle text is rendered as XHTML, so markup in it is interpreted rather than
			// shown.
			messageLabel.setContentMode(Label.CONTENT_XHTML);

			// Creamos un layout horizontal con el icono y el mensaje
			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();

			// Buttons
			// El boton aceptar y le damos icono
			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// Deletes the Student last given to setStudent. Until then it is the
					// placeholder object created with id 0.
					// A false return from deleteStudent is reported as the student having
					// contacts. The table is refreshed and the dialog closed either way.
					if (AttendancemanagerApplication.storage
							.deleteStudent(student)) {
						getParent()
								.getWindow()
								.showNotification(
										AttendancemanagerApplication.locale
												.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
										AttendancemanagerApplication.locale
												.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTDELETED")
												+ " "
												+ student.getName()
												+ " " + student.getSurname1()
												+ " " + student.getSurname2(),
										Window.Notification.TYPE_TRAY_NOTIFICATION);
					} else
						getParent().getWindow().showNotification("L'estudiant té contactes afegits", Window.Notification.TYPE_TRAY_NOTIFICATION);

					refreshStudents();
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			// El boton cancelar y le damos icono
			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// Creamos un layout horizontal para poner los botones
			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			hl.setSizeFull();

			// Incluimos el contenido y los botones
			addComponent(warningLayout);
			addComponent(hl);

			// Configuramos el layout vertical de la ventana
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			// An undefined size lets the window shrink to fit its content.
			layout.setSizeUndefined();

			// Hacemos la ventana es modal y no redimensionable
			setModal(true);
			setResizable(false);
		}

		/**
		 * Set the student to delete
		 * @param student
		 */
		public void setStudent(Student student) {
			// Must be called before the window is opened, because the OK handler uses whatever
			// student is set at that moment.
			this.student = student;
		}

	}

	// Clase para editar estudiantes
	/**
	 * Class EditStudentWindow
	 * Extends Window. 
	 * Contains the layout for edit a student.
	 */
	private class EditStudentWindow extends Window {
		// Student form
		private final Form studentForm = new Form();
		// Values
		private final StudentInfo studentInfo;
		// Button clicked idstudent
		private Integer idstudent;

		/**
		 * The bean is fresh for each window, so the edit form never shares values with the new
		 * student form.
		 *
		 * This is a modal form for editing the selected student. The id saved is taken from
		 * studentsTable's selection when OK is pressed.
		 */
		public EditStudentWindow() {

			// Inicializamos los datos que contendra el formulario
			studentInfo = new StudentInfo();

			// Establecemos el formulario validado visible
			studentForm.setValidationVisible(true);

			// y el origen de datos de la clase StudentInfo al
			// studentForm
			BeanItem<StudentInfo> studentBean = new BeanItem<StudentInfo>(
					studentInfo);
			// Only these five bean properties become fields, in this order. Each name must match a
			// getter/setter pair in StudentInfo, and getField uses the same names.
			studentForm
					.setItemDataSource(
							studentBean,
							Arrays.asList(new String[] { "name", "surname1",
									"surname2", "email", "smsphone" }));

			// Indicamos que es requerido e inicalizamos su texto de error e
			// incluimos su validador.
			TextField tf = (TextField) studentForm.getField("name");
			// The default fields for String properties are TextFields, which this cast relies on.
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale
					.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_NAMEREQUIREDERROR"));
			// This accepts 1 to 45 characters and rejects null. The message is the bundle text,
			// then 45, a space, and the chars text.
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentForm.getField("surname1");
			// surname1 is optional. Vaadin skips validators on an empty non-required field, so the
			// 1..45 bound applies only once text is entered.
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME1TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME2TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));
			tf = (TextField) studentForm.getField("email");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			tf.addValidator(new EmailValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));
			tf = (TextField) studentForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"));
			tf.setRequired(false);
			// The pattern must match the whole value: exactly nine digits with a non-zero first
			// digit. 612345678 passes, while 012345678 and 61234567 fail.
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SMSPHONEVALIDATOR")));
			
			// Fields send their values to the server as soon as they change.
			studentForm.setImmediate(true);

			//photo uploading
			VerticalLayout vl = new VerticalLayout();
			vl.addComponent(uploadEdit);
			
			// photoStudent is shared with MultiContactsWindow, and whichever layout adds it last
			// becomes its parent.
			vl.addComponent(photoStudent);
			
			studentForm.getLayout().addComponent(vl);

			// Cremos el boton ok
			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));

			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// An invalid form keeps the window open with its errors shown.
					// Si el formulario no es valido salimos
					if (!studentForm.isValid())
						return;
					
					
					// Read the uploaded photo when the edit is confirmed
					// The photo bytes come from the shared uploadEdit. The form is read here and
					// again for the notification, so clearing waits until after both.
					byte[] photoByteArray = uploadEdit.getBytePhotoArray();
					// The id is taken from the current selection at OK time. The modal window
					// keeps that selection from changing while it is open.
					Integer idStudent = (Integer) studentsTable.getValue();
					// Creamos un nuevo objeto estudiante
					Student student = new Student(idStudent,
							(String) studentForm.getField("surname1")
									.getValue(), (String) studentForm.getField(
									"surname2").getValue(),
							(String) studentForm.getField("name").getValue(),
							(String) studentForm.getField("email").getValue(),
							(String) studentForm.getField("smsphone").getValue(), 
							photoByteArray);

					// The id passed here decides which stored student is updated. The photo array
					// is passed as read, even when nothing was uploaded.
					AttendancemanagerApplication.storage.updateStudent(student);
					
					// Mostramos el tooltip con el mensaje de estudiante
					// editado
					getParent()
							.getWindow()
							.showNotification(
									AttendancemanagerApplication.locale
											.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
									AttendancemanagerApplication.locale
											.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTEDITED")
											+ " "
											+ (String) studentForm.getField(
													"surname1").getValue()
											+ " "
											+ (String) studentForm.getField(
													"surname2").getValue(),
									Window.Notification.TYPE_TRAY_NOTIFICATION);

					// Limpiamos el formulario
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					
					// Refrescamos la tabla de estudiantes
					// Reloading the table shows the edited values. Selecting the row again reloads
					// its groups.
					refreshStudents();

					// Seleccionamos el estudiante
					studentsTable.setValue(idStudent);

					// Cerramos la ventana
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			// El boton cancelar y le damos icono
			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Cancelamos la edicion del estudiante y cerramos la ventana
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");

					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// Creamos un layout horizontal para poner los botones
			// en el pie del formulario.
			HorizontalLayout hl = new HorizontalLayout();
			studentForm.getFooter().addComponent(hl);
			hl.setSpacing(true);

			// Incluimos los botones
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			// Incluimos el formulario en la ventana
			addComponent(studentForm);

			// Configuramos el layout vertical de la ventana
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			// Hacemos la ventana es modal y no redimensionable
			setModal(true);
			setResizable(false);

		}

		/**
		 * Set the idstudent of the row clicked
		 */
		public void setIdStudent(Integer idstudent) {
			// Stores the id of the row that was clicked. The OK handler reads the id from the
			// table selection instead.
			this.idstudent = idstudent;

		}

	}

	// Clase para nuevo estudiante
	/**
	 * Class NewStudentWindow
	 * Extends Window. 
	 * Contains the layout for add a new student.
	 * 
	 */
	private class NewStudentWindow extends Window {
		// Student form
		private final Form studentForm = new Form();
		// Values
		private final StudentInfo studentInfo;

		/**
		 * Constructor.
		 *
		 * This is a modal form for creating a student, with its own photo uploader and the same
		 * validation rules as the edit form.
		 */
		public NewStudentWindow() {

			// Inicializamos los datos que contendra el formulario y
			// inicializamos el formulario.
			studentInfo = new StudentInfo();

			// Validation errors are shown next to the fields as soon as isValid is checked.
			// Establecemos el formulario validado ...
			studentForm.setValidationVisible(true);

			// ... y el origen de datos de la clase StudentInfo al
			// studentForm
			BeanItem<StudentInfo> studentBean = new BeanItem<StudentInfo>(
					studentInfo);
			// Only these bean properties get fields, in this order. The getField names used below
			// and in the outer class must match these strings.
			studentForm
					.setItemDataSource(
							studentBean,
							Arrays.asList(new String[] { "name", "surname1",
									"surname2", "email", "smsphone" }));

			// Indicamos que el nombre es requerido e inicalizamos su texto de
			// error e incluimos su validador.
			// The cast relies on the form's field factory creating a TextField for each String
			// property.
			TextField tf = (TextField) studentForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale
					.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_NAMEREQUIREDERROR"));
			// Accepts 1 to 45 characters and rejects null. The message is built with the same
			// number, for example the too-long text followed by "45" and the chars word.
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			// Indicamos el texto de error, caption y el validador del
			// surname1 y del surname2
			tf = (TextField) studentForm.getField("surname1");
			// Because the field is not required, an empty value passes. The 1 to 45 limit only
			// applies once something is typed.
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME1TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME2TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			// Indicamos el texto de error, caption y el validador del
			// email
			tf = (TextField) studentForm.getField("email");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			tf.addValidator(new EmailValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"));
			tf.setRequired(false);
			// The whole value must match: nine digits with a non-zero first digit. "612345678"
			// passes; "012345678" and "61234567" fail.
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SMSPHONEVALIDATOR")));
			
			//photo uploading
			// Each new-student window has its own uploader. Its image is hidden again on OK and on
			// cancel.
			final MyUploader upload = new MyUploader();
			
			// The uploader is added to the form's own layout, so it appears below the fields and
			// above the footer buttons.
			studentForm.getLayout().addComponent(upload);

			studentForm.setImmediate(true);

			// Cremos el boton ok e incluimos su listener
			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// An invalid form keeps the window open. Because validation is visible, the
					// field errors are shown to the user.
					// Si el formulario no pasa la validacion salimos ...
					if (!studentForm.isValid())
						return;

					// The form fields are read here and again by the notification below, so the
					// form is cleared only after both. This Student constructor takes id,
					// surname1, surname2, name, email, smsphone, photo, and 0 is passed as the id
					// of the record being created.
					// The photo is read when OK is clicked, so only an upload finished before that
					// is stored.
					byte[] photoByteArray = upload.getBytePhotoArray();
					
					// ... en caso contrario se crea un nuevo objeto alumno
					Student student = new Student(0, (String) studentForm
							.getField("surname1").getValue(),
							(String) studentForm.getField("surname2")
									.getValue(), (String) studentForm.getField(
									"name").getValue(),
							(String) studentForm.getField("email").getValue(),
							(String) studentForm.getField("smsphone")
									.getValue(), 
							photoByteArray);

					// The student is stored with id 0. The id used from here on is the one
					// addStudent returns.
					// Creamos el nuevo alumno en la base de datos
					Integer idnewStudent = 0;
					// If addStudent fails it gives 0, or throws and idnewStudent keeps 0: nothing
					// was saved, so the user is told and the window stays open.
					try {
						idnewStudent = AttendancemanagerApplication.storage
								.addStudent(student);
					} catch (Exception e) {
						System.out.println(e.toString());
					}
					if (idnewStudent == 0) {
						getParent().getWindow().showNotification(AttendancemanagerApplication.locale
								.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTNOTADDED"),
								Window.Notification.TYPE_ERROR_MESSAGE);
						return;
					}

					// Refrescamos la tabla de alumnos
					refreshStudents();

					// Seleccionamos el alumno que acabamos de añadir
					// Selecting the new row fires the students table listener, which loads its
					// groups and enables the per-student buttons.
					studentsTable.setValue(idnewStudent);

					// The notification reads the surnames from the form, so it has to come before
					// the fields are cleared below.
					// Mostramos un tooltip con el mensaje
					getParent()
							.getWindow()
							.showNotification(
									AttendancemanagerApplication.locale
											.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
									AttendancemanagerApplication.locale
											.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTADDED")
											+ " "
											+ (String) studentForm.getField(
													"surname1").getValue()
											+ " "
											+ (String) studentForm.getField(
													"surname2").getValue()
											+ ", "
											+ (String) studentForm.getField(
													"name").getValue(),
									Window.Notification.TYPE_TRAY_NOTIFICATION);

					// Limpiamos el formulario
					// The window is created once in attach and reused. Clearing the fields here
					// makes the next opening start empty.
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					upload.setImageVisibility(false);

					// Cerramos la ventana
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			// Cremos el boton cancelar y le anadimos su listener
			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Limpiamos el formulario y cerramos la ventana
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					upload.setImageVisibility(false);
					
					close();

				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// Creamos un layout horizontal para poner los botones
			// en el pie del formulario.
			HorizontalLayout hl = new HorizontalLayout();
			studentForm.getFooter().addComponent(hl);
			hl.setSpacing(true);

			// Incluimos los botones
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			// Incluimos el formulario en la ventana
			addComponent(studentForm);

			// A window's default content is a VerticalLayout, which is what makes this cast hold.
			// Configuramos el layout vertical de la ventana
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			// An undefined size lets the modal window shrink to fit the form.
			layout.setSizeUndefined();

			// Hacemos la ventana es modal y no redimensionable
			setModal(true);
			setResizable(false);
		}
	}

	// Contiene datos del estudiante
	/**
	 * Class StudentInfo. 
	 * Used to add students using a BeanContainer
	 */
	public class StudentInfo {

		/**
		 * Bean behind the new and edit forms. The fields start as empty strings, so a fresh form
		 * shows blank text fields instead of null.
		 */
		public String surname1 = "";
		public String surname2 = "";

		public String name = "";
		public String email = "";
		public String smsphone = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSurname1() {
			return surname1;
		}

		public void setSurname1(String surname1) {
			this.surname1 = surname1;
		}

		public String getSurname2() {
			return surname2;
		}

		public void setSurname2(String surname2) {
			this.surname2 = surname2;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getSmsphone() {
			return smsphone;
		}

		public void setSmsphone(String smsphone) {
			this.smsphone = smsphone;
		}

	}

	// Clase para importar estudiantes desde un fichero CSV
	/**
	 * private class ImportStudentWindow
	 * extends Window
	 * 
	 * Contains the layout for import students from CSV files
	 */
	private class ImportStudentWindow extends Window implements
			Upload.FailedListener, Upload.SucceededListener {
		/**
		 * Created in the constructor. Its counters are read after each successful upload.
		 */
		private CSVUploader csvuploader;
		// Upload component
		private Upload upload;

		/**
		 * getConstructor needs a public Student constructor taking exactly five Strings, or
		 * NoSuchMethodException leaves this constructor. The alert below tells users to order the
		 * columns surname1, surname2, name, email, smsphone.
		 */
		public ImportStudentWindow() throws SecurityException,
				NoSuchMethodException {

			// Each CSV record is turned into a Student through its public five-String constructor.
			// The column order must match the one shown in the alert: surname1, surname2, name,
			// email, smsphone.
			// Inicializamos el objeto CSVUploader y le pasamos el objeto
			// Constructor de student
			csvuploader = new CSVUploader(Student.class.getConstructor(
					String.class, String.class, String.class, String.class,
					String.class), Student.getBasicProperties());

			// Creamos un objeto de Upload e ingresamos el objeto de tipo
			// CSVUploader
			// The CSVUploader is the receiver of the uploaded stream. It is also registered below
			// as a listener, next to this window.
			upload = new Upload(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"),
					csvuploader);

			// Creamos la cadena que contendrá datos html con la estructura
			// correcta del csv.
			String alert = "<p><br/>Asegúrese de que la estructura de los registros del CSV sea la siguiente:</p>"
					+ "<table border=\"1\" align=\"center\">"
					+ "<tr><th> surname1</th><th> surname2</th><th> name</th><th> email</th><th> smsphone</th></tr>"
					+ "<tr><th> \"student1\"</th><th> \"student1\"</th><th> \"student1\"</th><th> \"student1@mail.com\"</th><th> \"666666666\"</th></tr>"
					+ "</table>";
			csvuploader.setAlert(alert);

			// Incluimos el upload en la ventana
			addComponent(upload);

			// SetButton caption para el upload
			upload.setButtonCaption(AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));

			// Incluimos el uploadlistener, y los listener success
			// y failure
			// The uploader listens to the same upload as this window. The counters read in
			// uploadSucceeded come from it.
			upload.addListener(csvuploader);
			// The casts pick one addListener overload each. This class implements both
			// SucceededListener and FailedListener, so an uncast this would match both overloads
			// and not compile.
			upload.addListener((Upload.SucceededListener) this);
			upload.addListener((Upload.FailedListener) this);

			// CANCEL BUTTON
			// El boton cancelar y le damos icono
			Button cancelButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// Creamos un layout horizontal para poner el boton
			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(cancelButton);

			// Incluimos el botón cancelar
			addComponent(hl);

			// Put this window as modal
			// Configuramos el layout vertical de la ventana
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			uploadEdit.setImageVisibility(false);
			layout.setMargin(true);
			layout.setSizeUndefined();

			// Hacemos la ventana es modal y no redimensionable
			setModal(true);
			setResizable(false);
		}

		// Cuando recibimos el evento upload succeed
		/**
		 * Listener Success Upload
		 */
		public void uploadSucceeded(Upload.SucceededEvent event) {
			// The student table is reloaded before the notification so the imported rows are
			// already listed.
			refreshStudents();
			close();

			System.out.println("Alumnos cargados !!!");

			// Obtenemos la cadena de finalización con los valores
			// successfulRecords y failedRecords
			// The message reports both counters, for example 20 records loaded and 2 rejected,
			// each preceded by the same tag text.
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

			// Obtenemos un label para la cadena
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);

			// Y mostramos la notificación
			app.getMainWindow().showNotification("CARGA FINALIZADA", (String) finishLabel.getValue(),
					Window.Notification.TYPE_TRAY_NOTIFICATION);
		}

		// Cuando recibimos un fallo en el upload
		/**
		 * Listener fail upload
		 */
		public void uploadFailed(Upload.FailedEvent event) {
			System.out.println("Ohhhh, no he podido insertar los alumnos !!!");
			String errorMessage = AttendancemanagerApplication.locale
					.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);

			// Mostramos un tooltip con el mensaje de error.
			app.getMainWindow().showNotification("ERROR",
					(String) errorLabel.getValue(), Window.Notification.TYPE_ERROR_MESSAGE);
		}
	}
	
	// Clase para insertar contactos a los estudiantes
	private class MultiContactsWindow extends Window {
		// Student contact form
		private final Form studentContactForm = new Form();
		private final StudentContactInfo studentContactinfo;
		private Integer idStudent;
		private HorizontalLayout hl1;
		
		/**
		 * Constructor.
		 *
		 * This dialog handles adding, editing and deleting the selected student's contacts. The
		 * student is always read from studentsTable's current value, not stored in this window.
		 */
		public MultiContactsWindow() {	
			studentContactinfo = new StudentContactInfo();
			hl1 = new HorizontalLayout();
			// Establecemos el formulario como validado
			studentContactForm.setValidationVisible(true);

			// Establecemos el origen de datos de la clase StudentContact al formulario de nuevos contactos
			BeanItem<StudentContactInfo> contactBean = new BeanItem<StudentContactInfo>(
					studentContactinfo);
			// These names must match the getter and setter pairs of StudentContactInfo, or the
			// form gets no field for them.
			// Only these seven bean properties become fields, in this order, and getField uses the
			// same names.
			studentContactForm
					.setItemDataSource(
							contactBean,
							Arrays.asList(new String[] { "name", "surname1",
									"surname2", "address", "phone","smsphone","parent" }));

			// Indicamos que es requerido e inicalizamos su texto de error e incluimos su validador.
			TextField tf = (TextField) studentContactForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_NAMEREQUIREDERROR"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_NAMETOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentContactForm.getField("surname1");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_SURNAME1TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));

			tf = (TextField) studentContactForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_SURNAME2TOOLONGERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));
			
			tf = (TextField) studentContactForm.getField("address");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_ADDRESS"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_ADDRESSREQUIREDERROR")
							+ Constants.SHORT_VARCHAR_LENGTH
							+ " "
							+ AttendancemanagerApplication.locale
									.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
					1, Constants.SHORT_VARCHAR_LENGTH, false));
			tf = (TextField) studentContactForm.getField("phone");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_PHONE"));
			tf.setRequired(false);
			// Same nine-digit rule as the SMS phone: the first digit is 1 to 9 and then eight more
			// digits follow.
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_PHONEVALIDATOR")));
			
			studentContactForm.setImmediate(true);
			
			tf = (TextField) studentContactForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_SMSPHONE"));
			tf.setRequired(false);
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",
					AttendancemanagerApplication.locale
							.getString("STUDENTCONTACT_SMSPHONEVALIDATOR")));
			
			tf = (TextField) studentContactForm.getField("parent");
			tf.setCaption(AttendancemanagerApplication.locale
					.getString("STUDENTCONTACT_PARENT"));
			tf.setRequired(false);
			
			studentContactForm.setImmediate(true);
			
			
			hl1.addComponent(studentContactForm);
		      
			HorizontalLayout separator = new HorizontalLayout();
			// This is an 80 pixel spacer between the contact form and the photo.
			separator.setWidth(80f);

			hl1.addComponent(separator);
			hl1.addComponent(photoStudent);
			
			
			VerticalLayout vl = new VerticalLayout();
			
			
			vl.addComponent(hl1);
			
			vl.addComponent(contactsTable);
      
			vl.setSpacing(true);

			addComponent(vl);
			
			// Botón para aceptar y cerrar la ventana
			Button okButton = new Button(
					AttendancemanagerApplication.locale
							.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));

			// Botón para añadir contacto
			Button addButton = new Button(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_ADDBUTTON"));
			
			Button delButton = new Button(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_DELETEBUTTON"));
			
			Button editButton = new Button(
					AttendancemanagerApplication.locale
							.getString("STUDENTSMANAGERLAYOUT_EDITBUTTON"));
			
			delButton.setEnabled(false);
			editButton.setEnabled(false);
			

			// Anadimos al ok button un icono
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			// Anadimos al add button un icono
			addButton.setIcon(new ThemeResource("img/12-em-check.png"));

			// Anadimos al delete button un icono
			delButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// Anadimos al edit button un icono
			editButton.setIcon(new ThemeResource("img/user_edit.png"));
			
			// Listener para el okButton
			okButton.addListener(new Button.ClickListener() {
				// Contacts are already saved by add, edit and delete, so OK only clears the form
				// and closes.
				public void buttonClick(Button.ClickEvent event) {
					// Limpiamos el formulario y cerramos la ventana
					studentContactForm.getField("name").setValue("");
					studentContactForm.getField("surname1").setValue("");
					studentContactForm.getField("surname2").setValue("");
					studentContactForm.getField("address").setValue("");
					studentContactForm.getField("phone").setValue("");
					studentContactForm.getField("smsphone").setValue("");
					studentContactForm.getField("parent").setValue("");
					close();

				}
			});

			// Añadirmos un listener al botón de añadir contacto
			addButton.addListener(new Button.ClickListener() {
				// Contact takes id, name, surname1, surname2, address, phone, smsphone, parent. 0
				// is passed as the id of a new contact, and the link to the student comes from
				// addContact's second argument.
				public void buttonClick(Button.ClickEvent event) {

					// Si el formulario no pasa la validación salimos ...
					if (!studentContactForm.isValid())
						return;
					
					// Tomamos el código del estudiante
					Integer idStudent = (Integer) studentsTable.getValue();

					// Creamos un nuevo objeto contacto
					Contact contact = new Contact(0,
							(String) studentContactForm.getField("name").getValue(), 
							(String) studentContactForm.getField("surname1").getValue(),
							(String) studentContactForm.getField("surname2").getValue(),
							(String) studentContactForm.getField("address").getValue(),
							(String) studentContactForm.getField("phone").getValue(),
							(String) studentContactForm.getField("smsphone").getValue(),
							(String) studentContactForm.getField("parent").getValue());


					// The contact is stored with id 0, together with the student id it belongs to.
					// Añadimos el contacto a la base de datos
					AttendancemanagerApplication.storage.addContact(contact, idStudent);

					// The surnames shown are those of the contact just entered. They must be read
					// before the fields are cleared below.
					getParent().getWindow().showNotification(
							"Contacto añadido a: ", (String) studentContactForm.getField("surname1").getValue() + " "+ (String) studentContactForm.getField("surname2").getValue(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
					
					refreshContactsTable(contactsTable, idStudent);

					studentContactForm.getField("name").setValue("");
					studentContactForm.getField("surname1").setValue("");
					studentContactForm.getField("surname2").setValue("");
					studentContactForm.getField("address").setValue("");
					studentContactForm.getField("phone").setValue("");
					studentContactForm.getField("smsphone").setValue("");
					studentContactForm.getField("parent").setValue("");	

				}

			});
			
			// Añadirmos un listener al botón de borrar contacto
			delButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Tomamos el código del estudiante
					
					Integer idStudent = (Integer) studentsTable.getValue();
					Integer idContact = (Integer) contactsTable.getValue();
					
					// Borramos el contacto
					AttendancemanagerApplication.storage.deleteContact(idContact);
					
					getParent()
					.getWindow()
					.showNotification("Contacte eliminat");
					
					refreshContactsTable(contactsTable, idStudent);
					

				}
			});
			
			// Editamos el contacto
			editButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Si el formulario no pasa la validación salimos ...
					if (!studentContactForm.isValid())
						return;
					// Tomamos el código del estudiante
					Integer idStudent = (Integer) studentsTable.getValue();
					// The contact being edited is the selected row, whose item id is the contact
					// id. The form values replace all of its fields.
					Integer idContact = (Integer) contactsTable.getValue();
					
					// Creamos un nuevo objeto contacto
					Contact contact = new Contact(idContact,
							(String) studentContactForm.getField("name").getValue(), 
							(String) studentContactForm.getField("surname1").getValue(),
							(String) studentContactForm.getField("surname2").getValue(),
							(String) studentContactForm.getField("address").getValue(),
							(String) studentContactForm.getField("phone").getValue(),
							(String) studentContactForm.getField("smsphone").getValue(),
							(String) studentContactForm.getField("parent").getValue());
					
					System.out.println(contact.getName() + " " + idStudent.toString());


					// Actualizamos el contacto en la base de datos
					AttendancemanagerApplication.storage.updateContact(contact);
					
					// Refrescamos la lista de contactos
					refreshContactsTable(contactsTable, idStudent);
					
					// Limpiamos el formulario
					studentContactForm.getField("name").setValue("");
					studentContactForm.getField("surname1").setValue("");
					studentContactForm.getField("surname2").setValue("");
					studentContactForm.getField("address").setValue("");
					studentContactForm.getField("phone").setValue("");
					studentContactForm.getField("smsphone").setValue("");
					studentContactForm.getField("parent").setValue("");
					

				}
			});
			
			// Obtenemos los datos del contacto seleccionado de la tabla de contactos y los ponemos en el formulario
			
			contactsTable.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					// Obtenemos el id del contacto seleccionado para
					// cargar sus datos.
					Object value = contactsTable.getValue();
					if (value != null) {
						// Item ids are contact ids (see refreshContactsTable), and parsing their
						// string form turns the id back into an int.
						int idContact = Integer.parseInt(value.toString());
						Contact contact = AttendancemanagerApplication.storage.getContact(idContact);
						
						studentContactForm.getField("name").setValue(contact.getName());
						studentContactForm.getField("surname1").setValue(contact.getSurname1());
						studentContactForm.getField("surname2").setValue(contact.getSurname2());
						studentContactForm.getField("address").setValue(contact.getAddress());
						studentContactForm.getField("phone").setValue(contact.getPhone());
						studentContactForm.getField("smsphone").setValue(contact.getSmsphone());
						studentContactForm.getField("parent").setValue(contact.getParent());
						// While a contact is selected the form edits it, so adding is disabled.
						// Deselecting clears the form and returns to add mode.
						addButton.setEnabled(false);						
						editButton.setEnabled(true);
						delButton.setEnabled(true);
					} else {
						studentContactForm.getField("name").setValue("");
						studentContactForm.getField("surname1").setValue("");
						studentContactForm.getField("surname2").setValue("");
						studentContactForm.getField("address").setValue("");
						studentContactForm.getField("phone").setValue("");
						studentContactForm.getField("smsphone").setValue("");
						studentContactForm.getField("parent").setValue("");
						addButton.setEnabled(true);
						editButton.setEnabled(false);
						delButton.setEnabled(false);
					}
				}
			});
			
			HorizontalLayout bLayout = new HorizontalLayout();
			studentContactForm.getFooter().addComponent(bLayout);
			bLayout.addComponent(addButton);
			bLayout.addComponent(editButton);
			bLayout.addComponent(delButton);
			bLayout.setSpacing(true);
			
			HorizontalLayout hl = new HorizontalLayout();
			vl.addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			
			// Configuramos el layout vertical de la ventana
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			// Hacemos la ventana es modal y no redimensionable
			setModal(true);
			setResizable(false);
			
		}
		
		/**
		 * photoStudent is a single Embedded also placed in EditStudentWindow's layout. A Vaadin
		 * component has one parent at a time, so each addComponent moves it into the layout that
		 * adds it last. When called with photoStudent itself, this removes it and appends it again
		 * at the end of hl1, after the separator.
		 */
		public void setPhotoStudent(Embedded photo) {
			hl1.removeComponent(photoStudent);
			hl1.addComponent(photo);
		
		}
	}
		
	// Contiene datos del representnte del estudiante
	/**
	 * Bean behind the contact form. BeanItem exposes each getter and setter pair as a property
	 * named after it, such as getSmsphone giving "smsphone".
	 */
	public class StudentContactInfo {
		public String name = "";
		public String surname1 = "";
		public String surname2 = "";
		public String address = "";
		public String phone = "";
		public String smsphone = "";
		public String parent = "";


		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSurname1() {
			return surname1;
		}

		public void setSurname1(String surname1) {
			this.surname1 = surname1;
		}

		public String getSurname2() {
			return surname2;
		}

		public void setSurname2(String surname2) {
			this.surname2 = surname2;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public String getSmsphone() {
			return smsphone;
		}

		public void setSmsphone(String smsphone) {
			this.smsphone = smsphone;
		}

		public String getParent() {
			return parent;
		}

		public void setParent(String parent) {
			this.parent = parent;
		}

	}
	
	// Método para refrescar la tabla de contactos
	private void refreshContactsTable(Table contactsTable, int idStudent) {

		// Clearing first keeps rows of a previously shown student from mixing with the new ones.
		contactsTable.removeAllItems();
		// Obtenemos la colección de contactos que tiene el estudiante
		Collection<Contact> contactsCollection = AttendancemanagerApplication.storage
				.getContactCollection(idStudent);
		
		for(final Contact contactInfo : contactsCollection) {
			final CheckBox priorityCheckBox = new CheckBox();
			// Declaración de las filas de la tabla de contactos
			priorityCheckBox.setImmediate(true);
			if(contactInfo.isPriority())
				priorityCheckBox.setValue(true);
			final Object[] row = {
					contactInfo.getSurname1(),
					contactInfo.getSurname2(),
					contactInfo.getName(),
					contactInfo.getParent(),
					contactInfo.getSmsphone(),
					contactInfo.getPhone(),
					contactInfo.getAddress(),
					priorityCheckBox};
		
			contactsTable.addItem(row,
					new Integer(contactInfo.getIdContact()));

			// contactInfo is captured per row, so each checkbox updates only its own contact.
			priorityCheckBox.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					if ((Boolean) event.getButton().getValue()) {
						contactInfo.setPriority(true);
						AttendancemanagerApplication.storage.updateContactPriority(contactInfo);
					} else {
						contactInfo.setPriority(false);
						AttendancemanagerApplication.storage.updateContactPriority(contactInfo);
					}

				}
			});
		
		}
	}
}
