package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.EmailValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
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
import java.util.Iterator;
import java.util.Set;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.MyUploader;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.core.StudentContacts;

/**
 * Administration screen for students. The students table drives the screen: selecting a row loads
 * that student's groups into two tables and enables the per-student buttons.
 */
public class StudentsManagerLayout extends VerticalLayout {

	/**
	 * Set on every attach from getApplication().
	 */
	private AttendancemanagerApplication app;
	
	// Toolbar
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button importButton;
	private Button addgroupButton;
	private Button removegroupButton;
	private Button contactsButton;
	
	// Tables
	private Table studentsTable;
	private Table groupStudentsTable;
	private Table groupNoStudentsTable;
	
	// Windows
	private NewStudentWindow newStudentWindow;
	private EditStudentWindow editStudentWindow;
	private DeleteStudentWindow deleteStudentWindow;
	private ImportStudentWindow importStudentWindow;
	private MultiContactsWindow multiContactsWindow;
	
	public StudentsManagerLayout() {
		
	}
	
	private void initLayout() {
		
		//addgroupButton
		addgroupButton = new Button();
		addgroupButton.setIcon(new ThemeResource("img/24-em-up.png"));
		// The group and per-student buttons start disabled. The table listeners in attach enable
		// them once there is a selection.
		addgroupButton.setEnabled(false);
		addgroupButton.setWidth("100%");
		addgroupButton.setStyleName("small");
		
		//removegroupButton
		removegroupButton = new Button();
		removegroupButton.setIcon(new ThemeResource("img/24-em-down.png"));
		removegroupButton.setEnabled(false);
		removegroupButton.setWidth("100%");
		removegroupButton.setStyleName("small");
		
		//newButton
		newButton = new Button();
		newButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/user_add.png"));
		newButton.setStyleName("default");
		
		//editButton
		editButton = new Button();
		editButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/user_edit.png"));
		editButton.setEnabled(false);
		editButton.setStyleName("default");
		
		//deleteButton
		deleteButton = new Button();
		deleteButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/user_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");
		
		//importButton
		importButton = new Button();
		importButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/user_go.png"));
		importButton.setStyleName("default");
		
		//contactsButton
		contactsButton = new Button();
		contactsButton.setCaption("Contacts");
		contactsButton.setIcon(new ThemeResource("img/user_add.png"));
		contactsButton.setEnabled(false);
		contactsButton.setStyleName("default");
		
		//toolbarstudents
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
		// Expand ratio and alignment can only be set on a component already added to the layout,
		// so these calls must follow addComponent.
		toolbargroupsnostudent.setExpandRatio(addgroupButton, 1.0f);
		toolbargroupsnostudent.setComponentAlignment(addgroupButton, Alignment.MIDDLE_CENTER);
		
		//toolbargroupsstudent
		HorizontalLayout toolbargroupsstudent = new HorizontalLayout();
		toolbargroupsstudent.addComponent(removegroupButton);
		toolbargroupsstudent.setSpacing(true);
		toolbargroupsstudent.setMargin(false);
		toolbargroupsstudent.setWidth("100%");
		toolbargroupsstudent.setExpandRatio(removegroupButton, 1.0f);
		toolbargroupsstudent.setComponentAlignment(removegroupButton, Alignment.MIDDLE_CENTER);
		
		//studentsTable
		studentsTable = new Table();
		studentsTable.setImmediate(true);
		studentsTable.setColumnReorderingAllowed(true);
		studentsTable.setColumnCollapsingAllowed(true);
		studentsTable.setStyleName("striped");
		studentsTable.setSizeFull();
		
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
		Panel studentsPanel = new Panel();
		studentsPanel.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_STUDENTSPANEL_CAPTION"));
		studentsPanel.addComponent(studentsTable);
		studentsPanel.setSizeFull();
		studentsPanel.setStyleName("bubble");
		studentsPanel.setIcon(new ThemeResource("img/user.png"));
		// The panel content needs a full size so that the table's full size has a defined height
		// to fill.
		studentsPanel.getContent().setSizeFull();
		
		//groupsstudentsPanel
		Panel groupsstudentsPanel = new Panel();
		groupsstudentsPanel.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_GROUPSSTUDENTSPANEL_CAPTION"));
		groupsstudentsPanel.addComponent(groupStudentsTable);
		groupsstudentsPanel.addComponent(toolbargroupsstudent);
		groupsstudentsPanel.setSizeFull();
		groupsstudentsPanel.setStyleName("bubble");
		groupsstudentsPanel.setIcon(new ThemeResource("img/group.png"));
		groupsstudentsPanel.getContent().setSizeFull();
		
		//groupsNoStudentPanel
		Panel groupsNoStudentPanel = new Panel();
		groupsNoStudentPanel.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_GROUPSNOSTUDENTSPANEL_CAPTION"));
		groupsNoStudentPanel.addComponent(groupNoStudentsTable);
		groupsNoStudentPanel.setSizeFull();
		groupsNoStudentPanel.setStyleName("bubble");
		groupsNoStudentPanel.setIcon(new ThemeResource("img/group.png"));
		groupsNoStudentPanel.getContent().setSizeFull();
		
		// A panel's default content is a VerticalLayout, which is what makes this cast hold.
		// Without margins and with expand ratio 1, the table fills the whole panel.
		VerticalLayout vl = (VerticalLayout) groupsNoStudentPanel.getContent(); 
		vl.setMargin(false);
		vl.setExpandRatio(groupNoStudentsTable, 1.0f);
		vl.setSpacing(false);
		
		vl = (VerticalLayout) groupsstudentsPanel.getContent(); 
		vl.setMargin(false);
		vl.setExpandRatio(groupStudentsTable, 1.0f);
		vl.setSpacing(false);
		
		vl = (VerticalLayout) studentsPanel.getContent(); 
		vl.setMargin(false);
		vl.setExpandRatio(studentsTable, 1.0f);
		vl.setSpacing(false);

		VerticalLayout groupsnostudentLayout = new VerticalLayout();
		groupsnostudentLayout.addComponent(toolbargroupsnostudent);
		groupsnostudentLayout.addComponent(groupsNoStudentPanel);
		groupsnostudentLayout.setSizeFull();
		// The toolbar keeps its natural height, and the groups panel takes all remaining space.
		groupsnostudentLayout.setExpandRatio(groupsNoStudentPanel, 1.0f);
		
		// The first component added goes to the top of a vertical split and to the left of a
		// horizontal one.
		SplitPanel tablesGroupsSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_VERTICAL);
		tablesGroupsSplitPanel.addComponent(groupsstudentsPanel);
		tablesGroupsSplitPanel.addComponent(groupsnostudentLayout);
		tablesGroupsSplitPanel.setSizeFull();
		
		//tablesSplitPanel
		SplitPanel tablesSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_HORIZONTAL);
		tablesSplitPanel.addComponent(studentsPanel);
		tablesSplitPanel.addComponent(tablesGroupsSplitPanel);
		tablesSplitPanel.setSizeFull();
		
		addComponent(toolbarstudents);
		addComponent(tablesSplitPanel);
		
		this.setSizeFull();
		// The arguments are top, right, bottom and left, so only the side margins are kept.
		this.setMargin(false,true,false,true);
		// The tables take all height left under the toolbar.
		this.setExpandRatio(tablesSplitPanel, 1f);
		this.setSpacing(true);
	}
	
	/**
	 * All components are built here rather than in the empty constructor, because getApplication()
	 * only returns the application once the layout is attached.
	 */
	public void attach() {

		app = (AttendancemanagerApplication) getApplication();
		
		// This must run before anything below, since every later step uses the tables and buttons
		// it creates.
		initLayout();
		
		// Init students table container
		studentsTable.addContainerProperty("surname1", String.class, "");
		studentsTable.addContainerProperty("surname2", String.class, "");
		studentsTable.addContainerProperty("name",     String.class, "");
		studentsTable.addContainerProperty("email",    String.class, "");
		studentsTable.addContainerProperty("smsphone", String.class, "");
		// Headers are matched to columns by position, so this array must list exactly the five
		// properties above, in the same order.
		studentsTable.setColumnHeaders(new String[]{
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE")
		});
		
		
		// Load from storage into students Table
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage.getStudentsQueryContainer(), 
				studentsTable
				);
		
		// Single selection makes the table value one Integer item id, not a Set.
		studentsTable.setSelectable(true);
		studentsTable.setMultiSelect(false);
		studentsTable.setImmediate(true);
		
		// init groups table container
		groupStudentsTable.addContainerProperty("name", String.class, "");
		groupStudentsTable.addContainerProperty("comment", String.class, "");
		groupStudentsTable.setColumnHeaders(new String[]{
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT")
		});
		
		//setup groupStudentsTable
		groupStudentsTable.setSelectable(true);
		groupStudentsTable.setMultiSelect(true);
		groupStudentsTable.setImmediate(true);
		
		// Enable the remove button while groups are selected
		groupStudentsTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				// The value of a multi-select table is a Set of item ids. The cast would fail if
				// setMultiSelect(true) above were removed. An empty Set means nothing is selected
				// and disables the button.
				Set<?> value = (Set<?>) event.getProperty().getValue();
				if (value != null && value.size() != 0) {
					removegroupButton.setEnabled(true);
				}
				else {
					removegroupButton.setEnabled(false);
				}
			}
		});
		
		// init groups table container
		groupNoStudentsTable.addContainerProperty("name", String.class, "");
		groupNoStudentsTable.addContainerProperty("comment", String.class, "");
		groupNoStudentsTable.setColumnHeaders(new String[]{
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"), 
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT")
		});

		//setup groupNoStudentsTable
		groupNoStudentsTable.setSelectable(true);
		groupNoStudentsTable.setMultiSelect(true);
		groupNoStudentsTable.setImmediate(true);
		
		// Enable the add button while groups are selected
		groupNoStudentsTable.addListener(new Property.ValueChangeListener() {
			
			public void valueChange(Property.ValueChangeEvent event) {
				Set<?> value = (Set<?>) event.getProperty().getValue();
				if (value != null && value.size() !=0 ) {
					addgroupButton.setEnabled(true);
				}
				else {
					addgroupButton.setEnabled(false);
				}
			}
		});
		
		studentsTable.addListener(new Property.ValueChangeListener() {
			
			public void valueChange(Property.ValueChangeEvent event) {
				
				// The item ids of the students table are treated as Integer student ids everywhere
				// in this class. A null value means no row is selected.
				Object value = studentsTable.getValue();
				
				// Loading the groups also clears any group selection, so the add and remove
				// buttons are left to the listeners of the two group tables.
				if (value != null) {
					// load groups student
					refreshGroups((Integer) value);	
					editButton.setEnabled(true);
					deleteButton.setEnabled(true);
					contactsButton.setEnabled(true);
				}
				else {
					// With no student selected, both group tables are emptied and every button
					// that needs a student or a group selection is disabled.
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
		newStudentWindow = new NewStudentWindow();
		newStudentWindow.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_CAPTION"));
		
		editStudentWindow = new EditStudentWindow();
		editStudentWindow.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_EDITSTUDENTWINDOW_CAPTION"));
		
		deleteStudentWindow = new DeleteStudentWindow();
		deleteStudentWindow.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_DELETESTUDENTWINDOW_CAPTION"));
		
		multiContactsWindow = new MultiContactsWindow();
		multiContactsWindow.setCaption("multicontacs");
		
		try {
			importStudentWindow = new ImportStudentWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		importStudentWindow.setCaption(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_IMPORTSTUDENTWINDOW_CAPTION"));
		
		
		//Link toolbar buttons with windows
		
		// Newbutton
		newButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				//Open the new student window
				if (newStudentWindow.getParent() == null) {
					// The window is only added while it has no parent, so a second click while it
					// is open does nothing.
					getWindow().addWindow(newStudentWindow);
				}
			}
		});
		
		// EditStudent button
		editButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				
				//Get properties
				Integer idItem = (Integer) studentsTable.getValue();
				// The edit button is only enabled while a row is selected, so the item lookup is
				// expected to find a row here.
				Item item = studentsTable.getItem(idItem);
				
				Integer idStudent = (Integer) studentsTable.getValue();
				String name = (String) item.getItemProperty("name").getValue();
				String surname1 = (String) item.getItemProperty("surname1").getValue();
				String surname2 = (String) item.getItemProperty("surname2").getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String smsphone = (String) item.getItemProperty("smsphone").getValue();
				
				// Copy properties to the editStudentForm
				editStudentWindow.setIdStudent(idStudent);
				// The form is filled from the table row rather than from storage, so it shows the
				// values of the last table reload.
				editStudentWindow.studentForm.getField("name").setValue(name);
				editStudentWindow.studentForm.getField("surname1").setValue(surname1);
				editStudentWindow.studentForm.getField("surname2").setValue(surname2);
				editStudentWindow.studentForm.getField("email").setValue(email);
				editStudentWindow.studentForm.getField("smsphone").setValue(smsphone);
				//Open the edit student window
				getWindow().addWindow(editStudentWindow);
			}
		});
		
		//DeleteStudent button
		deleteButton.addListener(new Button.ClickListener() {
			
			// The row values are copied into a Student for the delete window. The window keeps
			// that object until the next setStudent call.
			public void buttonClick(Button.ClickEvent event) {
				
				//Get properties
				Integer idItem = (Integer) studentsTable.getValue();
				Item item = studentsTable.getItem(idItem);
				Integer idStudent = (Integer) studentsTable.getValue();
				String name = (String) item.getItemProperty("name").getValue();
				String surname1 = (String) item.getItemProperty("surname1").getValue();
				String surname2 = (String) item.getItemProperty("surname2").getValue();
				String email = (String) item.getItemProperty("email").getValue();
				String smsphone = (String) item.getItemProperty("smsphone").getValue();
				// Set the student to delete in the window
				deleteStudentWindow.setStudent(new Student(idStudent, name, surname1, surname2, email, smsphone));
				//Open the delete student window
				getWindow().addWindow(deleteStudentWindow);
			}
		});
		
		//Import button
		importButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				//Open the importstudent window
				getWindow().addWindow(importStudentWindow);
			}
		});
		
		//Contacts students button
		contactsButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				// This click handler can only run while a student is selected, because the
				// contacts button is disabled otherwise.
				Integer idStudent = (Integer) studentsTable.getValue();
				getParent().getWindow().showNotification(Integer.toString(idStudent));
				//Open the contacts student window
				if (multiContactsWindow.getParent() == null) {
					getWindow().addWindow(multiContactsWindow);
				}
			}
		});
		
		// Add student to group button
		addgroupButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				// A null or empty selection does nothing.
				Set<?> value = (Set<?>) groupNoStudentsTable.getValue();
				if (value != null) {
					if (value.size() > 0) {
						Iterator it = value.iterator();
						// The student id is read when the button is clicked. The button can only
						// be enabled after a student is selected, because the group tables are
						// only filled then.
						Integer idstudent = (Integer) studentsTable.getValue(); 
						while(it.hasNext()) {
							Integer idgroup = (Integer) it.next();
							// Each selected group is added on its own call, so picking three
							// groups makes three storage calls before a single refresh.
							AttendancemanagerApplication.storage.addStudentToGroup(idstudent, idgroup);
						}
						Integer itemid = (Integer)studentsTable.getValue();
						refreshGroups(idstudent);
					}
				}
			}
		});
		
		//remove student of group button
		removegroupButton.addListener(new Button.ClickListener() {
			
			public void buttonClick(Button.ClickEvent event) {
				Set<?> value = (Set<?>) groupStudentsTable.getValue();
				if (value != null) {
					if (value.size() > 0) {
						Iterator it = value.iterator();
						Integer idstudent = (Integer) studentsTable.getValue(); 
						while(it.hasNext()) {
							Integer idgroup = (Integer) it.next();
							// The argument order here is group id first, then student id. This is
							// the reverse of addStudentToGroup above.
							AttendancemanagerApplication.storage.deleteStudentFromGroup(idgroup, idstudent);
						}
						// Reloading both tables moves the changed groups from one table to the
						// other and drops the old selection.
						refreshGroups(idstudent);
					}
				}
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
	 */
	public void refreshStudents() {
		// The selection is remembered before the container is reloaded and set again afterwards.
		// Setting it again fires the students table listener, so the group tables are reloaded
		// too.
		Integer id = (Integer)studentsTable.getValue();
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage.getStudentsQueryContainer(), 
				studentsTable);
		// With no previous selection nothing is reselected, and the group tables stay empty.
		if (id != null) studentsTable.setValue(id);
	}
	
	/**
	 * Refresh both groups tables for the given student
	 */
	public void refreshGroups(Integer idstudent) {
		// The first table gets the groups the student belongs to, the second the groups the
		// student is not in. Adding or removing therefore shows up as a row moving between them.
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage.getGroupsOfStudentQueryContainer(idstudent), 
				groupStudentsTable);
		AttendancemanagerApplication.storage.refreshTable(
				AttendancemanagerApplication.storage.getGroupsHaveNotStudentGroupQueryContainer(idstudent), 
				groupNoStudentsTable);
	}
	
	public void selectStudents() {

	}
	
	
	/****************************************************************************/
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
		private final StudentInfo studentInfo = new StudentInfo();
		
		/**
		 * Constructor.
		 */
		public NewStudentWindow() {
			
			// Validation errors are shown next to the fields as soon as isValid is checked.
			studentForm.setValidationVisible(true);
			
			BeanItem<StudentInfo> groupBean = new BeanItem<StudentInfo>(studentInfo);
			
			String[] visibleProperties = new String[] {"name", "surname1", "surname2", "email", "smsphone"};
			// Only these bean properties get fields, in this order. The getField names used below
			// and in the outer class must match these strings.
			studentForm.setItemDataSource(groupBean, Arrays.asList(visibleProperties));
			
			// The cast relies on the form's field factory creating a TextField for each String
			// property.
			TextField tf = (TextField) studentForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_NAMEREQUIREDERROR"));
			// Accepts 1 to 45 characters and rejects null. The message is built with the same
			// number, for example the too-long text followed by "45" and the chars word.
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("surname1");
			// Because the field is not required, an empty value passes. The 1 to 45 limit only
			// applies once something is typed.
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME1TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME2TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("email");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			tf.addValidator(new EmailValidator(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"));
			tf.setRequired(false);
			// The whole value must match: nine digits with a non-zero first digit. "612345678"
			// passes; "012345678" and "61234567" fail.
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SMSPHONEVALIDATOR")));
			
			//photo uploading
			final MyUploader upload = new MyUploader();
			// The uploader is added to the form's own layout, so it appears below the fields and
			// above the footer buttons.
			studentForm.getLayout().addComponent(upload);
			
			studentForm.setImmediate(true);

			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					
					// An invalid form keeps the window open. Because validation is visible, the
					// field errors are shown to the user.
					if(!studentForm.isValid()) return;

					// The photo is read when OK is clicked, so only an upload finished before that
					// is stored.
					byte[] photoByteArray = upload.getBytePhotoArray();
					
					Student student = new Student(0, (String) studentForm.getField("surname1").getValue(),
							(String) studentForm.getField("surname2").getValue(), 
							(String) studentForm.getField("name").getValue(), 
							(String) studentForm.getField("email").getValue(),
							(String) studentForm.getField("smsphone").getValue(),
							photoByteArray);
					
					// The student is stored with id 0. The id used from here on is the one
					// addStudent returns.
					Integer idnewStudent = AttendancemanagerApplication.storage.addStudent(student);
					refreshStudents();
					// Selecting the new row fires the students table listener, which loads its
					// groups and enables the per-student buttons.
					studentsTable.setValue(idnewStudent);
					 
					// The notification reads the surnames from the form, so it has to come before
					// the fields are cleared below.
					getParent().getWindow().showNotification(
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTADDED") + " " +
							(String) studentForm.getField("surname1").getValue() + " " + (String) studentForm.getField("surname2").getValue(),
							Notification.TYPE_TRAY_NOTIFICATION);
					// The window is created once in attach and reused. Clearing the fields here
					// makes the next opening start empty.
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			studentForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(studentForm);

			// A window's default content is a VerticalLayout, which is what makes this cast hold.
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			// An undefined size lets the modal window shrink to fit the form.
			layout.setSizeUndefined();
			setModal(true);

			setResizable(false);
			
		}
		
	}
	
	/**
	 * Modal form for adding one contact to the selected student. The contact fields are backed by
	 * a StudentContactInfo bean.
	 */
	private class MultiContactsWindow extends Window {
		
		// Student contact form
		private final Form studentContactForm = new Form();	
		
		private final StudentContactInfo studentContactinfo= new StudentContactInfo();
		
		private Integer idStudent;
		
		/**
		 * Constructor.
		 */
		public MultiContactsWindow() {
				
			studentContactForm.setValidationVisible(true);
			
			BeanItem<StudentContactInfo> groupBean = new BeanItem<StudentContactInfo>(studentContactinfo);
			
			String[] visibleProperties = new String[] {"name", "surname1", "surname2", "address", "phone", "smsphone", "parent"};
			// These names must match the getter and setter pairs of StudentContactInfo, or the
			// form gets no field for them.
			studentContactForm.setItemDataSource(groupBean, Arrays.asList(visibleProperties));
			
			TextField tf = (TextField) studentContactForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_NAMEREQUIREDERROR"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTCONTACT_NAMETOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentContactForm.getField("surname1");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME1TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentContactForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME2TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentContactForm.getField("address");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_ADDRESS"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTCONTACT_ADDRESSREQUIREDERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			
			tf = (TextField) studentContactForm.getField("phone");
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_PHONE"));
			tf.setRequired(false);
			// Same nine-digit rule as the SMS phone: the first digit is 1 to 9 and then eight more
			// digits follow.
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}", AttendancemanagerApplication.locale.getString("STUDENTCONTACT_PHONEVALIDATOR")));
			
			studentContactForm.setImmediate(true);
		
			tf = (TextField) studentContactForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SMSPHONE"));
			tf.setRequired(false);
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}", AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SMSPHONEVALIDATOR")));
			
			tf = (TextField) studentContactForm.getField("parent");
			tf.setCaption(AttendancemanagerApplication.locale.getString("STUDENTCONTACT_PARENT"));
			tf.setRequired(false);
			
			studentContactForm.setImmediate(true);
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));
			
			addComponent(studentContactForm); //same layout
			
			// Ok button listener to put Contact
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
							
					if(!studentContactForm.isValid()) return;
				
					// The contact is linked to whichever student is selected when OK is clicked.
					Integer idStudent = (Integer) studentsTable.getValue();
					
					StudentContacts contact = new StudentContacts(0, (String) studentContactForm.getField("name").getValue(),
							(String) studentContactForm.getField("surname1").getValue(),
							(String) studentContactForm.getField("surname2").getValue(),
							(String) studentContactForm.getField("address").getValue(),
							(String) studentContactForm.getField("phone").getValue(),
							(String) studentContactForm.getField("smsphone").getValue(),
							(String) studentContactForm.getField("parent").getValue()
					);
					// The contact is stored with id 0, together with the student id it belongs to.
					AttendancemanagerApplication.storage.addContact(contact, idStudent);
					
					// The surnames shown are those of the contact just entered. They must be read
					// before the fields are cleared below.
					getParent().getWindow().showNotification(
							"Contacto añadido a: ", (String) studentContactForm.getField("surname1").getValue() + " "+ (String) studentContactForm.getField("surname2").getValue(),
							Notification.TYPE_TRAY_NOTIFICATION);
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
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			
			cancelButton .addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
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
			
			HorizontalLayout hl = new HorizontalLayout();
			studentContactForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();
			setModal(true);
			setResizable(false);
			
		}
	}
	
	/**
	 * Class EditStudentWindow
	 * Extends Window. 
	 * Contains the layout for edit a student.
	 */
	private class EditStudentWindow extends Window {
		
		// Student form
		private final Form studentForm = new Form();	
		// Button clicked idstudent
		private Integer idstudent;
		// Values
		private final StudentInfo studentInfo;
		
		/**
		 * The bean is fresh for each window, so the edit form never shares values with the new
		 * student form.
		 */
		public EditStudentWindow() {
			
			studentInfo = new StudentInfo();
			
			studentForm.setValidationVisible(true);
			
			BeanItem<StudentInfo> groupBean = new BeanItem<StudentInfo>(studentInfo);
			
			String[] visibleProperties = new String[] {"name", "surname1", "surname2", "email", "smsphone"};
			studentForm.setItemDataSource(groupBean, Arrays.asList(visibleProperties));
			
			TextField tf = (TextField) studentForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_NAMEREQUIREDERROR"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("surname1");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME1TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("surname2");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SURNAME2TOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("email");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"));
			tf.addValidator(new EmailValidator(AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILVALIDATOR")));
			tf.addValidator(new StringLengthValidator(
					AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_EMAILTOOLONGERROR")+
					45  + " " +
					AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 
					1, 
					45, 
					false));
			
			tf = (TextField) studentForm.getField("smsphone");
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"));
			tf.setRequired(false);
			tf.addValidator(new RegexpValidator("[1-9][0-9]{8}",AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_NEWSTUDENTWINDOW_SMSPHONEVALIDATOR")));
			
			// Fields send their values to the server as soon as they change.
			studentForm.setImmediate(true);
			
			//photo uploading
			final MyUploader uploadEdit = new MyUploader();
			studentForm.getLayout().addComponent(uploadEdit);
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					
					// An invalid form keeps the window open with its errors shown.
					if(!studentForm.isValid()) return;
					
					// Read the uploaded photo when the edit is confirmed
					byte[] photoByteArray = uploadEdit.getBytePhotoArray();
					
					// The id is taken from the current selection at OK time. The modal window
					// keeps that selection from changing while it is open.
					Integer idStudent = (Integer) studentsTable.getValue();
					Student student = new Student(idStudent, (String) studentForm.getField("surname1").getValue(),
							(String) studentForm.getField("surname2").getValue(), 
							(String) studentForm.getField("name").getValue(), 
							(String) studentForm.getField("email").getValue(),
							(String) studentForm.getField("smsphone").getValue(),
							photoByteArray);
					
					// The id passed here decides which stored student is updated. The photo array
					// is passed as read, even when nothing was uploaded.
					AttendancemanagerApplication.storage.updateStudent(student);
					getParent().getWindow().showNotification(
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTEDITED") + " " +
							(String) studentForm.getField("surname1").getValue() + " " + (String) studentForm.getField("surname2").getValue(),
							Notification.TYPE_TRAY_NOTIFICATION);
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					// Reloading the table shows the edited values. Selecting the row again reloads
					// its groups.
					refreshStudents();
					studentsTable.setValue(idStudent);
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					studentForm.getField("name").setValue("");
					studentForm.getField("surname1").setValue("");
					studentForm.getField("surname2").setValue("");
					studentForm.getField("email").setValue("");
					studentForm.getField("smsphone").setValue("");
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			studentForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(studentForm);

			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();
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
	
	
	/**
	 * Class Delete window
	 * Extends Window
	 * Contains the layout for delete a student. 
	 *
	 */
	private class DeleteStudentWindow extends Window {
		
		// Student to delete
		private Student student = new Student(0, "", "","", "" , "");
		/**
		 * Shows the confirmation message, which is rendered as XHTML.
		 */
		private Label messageLabel;
		
		/**
		 * Confirmation dialog. The student to delete is set from outside through setStudent before
		 * it opens.
		 */
		public DeleteStudentWindow() {
			
			// Set the image
			Embedded warningEmbedded = new Embedded(null, new ThemeResource("img/Warning_icon.png"));
			// Set the text
			messageLabel = new Label();
			// The localized message is shown without the student's name. The name only appears in
			// the notification after deleting.
			String messageString = AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			
			messageLabel.setValue(messageString);
			messageLabel.setStyleName("h3");
			// The message is rendered as XHTML, so markup in the localized string is interpreted,
			// not shown as text.
			messageLabel.setContentMode(Label.CONTENT_XHTML);
			
			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();
			
			// Buttons
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {

				public void buttonClick(Button.ClickEvent event) {
					// Deletes the Student last given to setStudent. Until then it is the
					// placeholder object created with id 0.
					AttendancemanagerApplication.storage.deleteStudent(student);
					getParent().getWindow().showNotification(
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("STUDENTSMANAGERLAYOUT_TOOLTIP_STUDENTDELETED") + " "+ student.getName() + student.getSurname1() + student.getSurname2(),  
							Notification.TYPE_TRAY_NOTIFICATION);
					refreshStudents();
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			
			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton .addListener(new Button.ClickListener() {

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
			
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();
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
	
	
	/**
	 * private class ImportStudentWindow
	 * extends Window
	 * 
	 * Contains the layout for import students from CSV files
	 */
	private class ImportStudentWindow extends Window  implements Upload.FailedListener, Upload.SucceededListener {
		
		/**
		 * Created in the constructor. Its counters are read after each successful upload.
		 */
		private CSVUploader csvuploader;
		
		// Upload component
		private Upload upload;
		
		public ImportStudentWindow() throws SecurityException, NoSuchMethodException {
			
			// Each CSV record is turned into a Student through its public five-String constructor.
			// The column order must match the one shown in the alert: surname1, surname2, name,
			// email, smsphone.
			csvuploader = new CSVUploader(Student.class.getConstructor(String.class,String.class,String.class,String.class,String.class),Student.getBasicProperties());
			// The CSVUploader is the receiver of the uploaded stream. It is also registered below
			// as a listener, next to this window.
			upload = new Upload(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"),csvuploader);
			String alert = "<p><br/>"
				+ "Asegúrese de que la estructura de los registros del CSV sea la siguiente:"
				+ "</p>"
				+ "<table border=\"1\" align=\"center\"><tr>"
				+ "<th> surname1</th>"
				+ "<th> surname2</th>"
				+ "<th> name</th>"
				+ "<th> email</th>"
				+ "<th> smsphone</th>"
				+ "</tr><tr>"
				+ "<th> \"student1\"</th>"
				+ "<th> \"student1\"</th>"
				+ "<th> \"student1\"</th>"
				+ "<th> \"student1@mail.com\"</th>"
				+ "<th> \"666666666\"</th>"
				+ "</tr></table>";
			
			csvuploader.setAlert(alert);
			this.addComponent(upload);
			upload.setButtonCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));
			// The uploader listens to the same upload as this window. The counters read in
			// uploadSucceeded come from it.
			upload.addListener(csvuploader);
			upload.addListener((Upload.SucceededListener)this);
			upload.addListener((Upload.FailedListener)this);
			
			// CANCEL BUTTON
			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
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
			
			// Put this window as modal
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();
			setModal(true);
			
			setResizable(false);
		}

		/**
		 * Listener Success Upload
		 */
		public void uploadSucceeded(Upload.SucceededEvent event) {
			// The students table is reloaded before the window closes, so imported students are
			// listed at once.
			refreshStudents();
			close();
            System.out.println("Alumnos cargados !!!");
            
            // The message reports both counters, for example 20 records loaded and 2 rejected,
            // each preceded by the same tag text.
            String finishMessage = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
            	+ " "
            	+ csvuploader.successfulRecordsCounter
            	+ " " 
            	+ AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE")
            	+ AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE")
            	+ " "
            	+ csvuploader.failedRecordsCounter
            	+ " "
            	+ AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE");
            	
            Label finishLabel = csvuploader.getLabelFromString(finishMessage);            
			AttendancemanagerApplication.adminWindow.
				showNotification("CARGA FINALIZADA",(String) finishLabel.getValue(),Window.Notification.TYPE_TRAY_NOTIFICATION);
		}
		
		/**
		 * Listener fail upload
		 */
		public void uploadFailed(Upload.FailedEvent event) {
			System.out.println("Ohhhh, no he podido insertar los alumnos !!!");
            String errorMessage = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);            
			AttendancemanagerApplication.adminWindow.showNotification("ERROR",(String) errorLabel.getValue(),Window.Notification.TYPE_ERROR_MESSAGE);
		}
	}


	/**
	 * Bean behind the contact form. BeanItem exposes each getter and setter pair as a property
	 * named after it, such as getSmsphone giving "smsphone".
	 */
	public class StudentContactInfo{ 
		
		public String name="";
		public String surname1="";
		public String surname2="";
		public String address="";
		public String phone="";
		public String smsphone="";
		public String parent="";
		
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
		
		public String smsphone="";
		
		public String getSurname2() {
			return surname2;
		}

		public void setSurname2(String surname2) {
			this.surname2 = surname2;
		}

		public String getSmsphone() {
			return smsphone;
		}

		public void setSmsphone(String smsphone) {
			this.smsphone = smsphone;
		}

		public String getSurname1() {
			return surname1;
		}
		
		public void setSurname1(String surname1) {
			this.surname1 = surname1;
		}
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public String getEmail() {
			return email;
		}
		
		public void setEmail(String email) {
			this.email = email;
		}
	}
}
