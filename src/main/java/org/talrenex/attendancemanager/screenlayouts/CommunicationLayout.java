/*
 * Builds a Vaadin screen where the user collects students into a destination table, views and
 * edits the priority flag of the selected students' contacts, and sends an SMS or an email to
 * every listed student plus their priority contacts. After each batch it offers a PDF of the
 * delivery receipts for download. attach() builds every component once through initLayout and then
 * fills the two pickers through refreshLayout and loadCombos. The admin flag makes loadCombos use
 * the unrestricted storage queries instead of the ones given app.user. Destination-table item ids
 * are the Student objects themselves, so selection and sending both work directly on those
 * objects.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.Contact;
import org.talrenex.attendancemanager.core.CreatePDF;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Mailer;
import org.talrenex.attendancemanager.core.NotificationReceipt;
import org.talrenex.attendancemanager.core.SMS;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.core.UniqueIDSet;

/**
 * Capa per a comunicacions amb alumnes, pares i tutors.
 * Només s'implementen SMS i emails
 */
public class CommunicationLayout extends VerticalLayout {
	/**
	 * Atributs
	 */
	private AttendancemanagerApplication app = null;
	/**
	 * Locale and storage are copied from static fields of the application class when the layout is
	 * constructed, so those statics must already be set by then; every caption in initLayout comes
	 * from this bundle.
	 */
	private ResourceBundle locale = AttendancemanagerApplication.locale;
	private DatabaseStorage storage = AttendancemanagerApplication.storage;
	/**
	 * Stays false with the no-argument constructor, which makes loadCombos call the user-scoped
	 * queries that read app.user.
	 */
	private boolean admin = false;
	private SMS sms = new SMS();
	/**
	 * One Mailer is shared by all clicks; subject, body and recipient are set on it before each
	 * sendMail call, so its state carries over between sends.
	 */
	private Mailer mail = new Mailer();

	/**
	 * Components de la capa.
	 */
	private Table destinationTable;
	private ComboBox groupComboBox;
	private Button addgroupButton;
	private ComboBox studentComboBox;
	private Button addstudentButton;
	private Button removeButton;
	private Button removeallButton;
	private TextField smsTextField;
	private TextField mailsubjectTextField;
	private TextField mailbodyTextField;
	private Panel contactsPanel;
	private Panel studentContactsPanel;
	/**
	 * initLayout assigns a fresh Table to this field, so this first instance is never placed on
	 * screen.
	 */
	private Table studentContactsTable = new Table();

	/**
	 * Number of rows in a table.
	 */
	private final int ROWS = 10;

	/**
	 * Constructor
	 */
	public CommunicationLayout() {
	}

	/**
	 * Constructor amb un parametre
	 * @param admin si true és usuari administrador.
	 */
	public CommunicationLayout(boolean admin) {
		// Read later by loadCombos to decide between all groups and students and the user-scoped
		// lists.
		this.admin = admin;
	}

	/**
	 * Atach. Iniciem i refrequem la pàgina.
	 * @see com.vaadin.ui.Component#attach()
	 */
	@Override
	public void attach() {
		// The superclass attach runs before the guard, so the component is attached on every call
		// even when the build step is skipped.
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// app must be set before refreshLayout, because loadCombos reads app.user for non-admin
		// users and the send buttons use app.DownloadFile.
		app = (AttendancemanagerApplication) getApplication();
		// initLayout creates the combo boxes, so it has to run before refreshLayout, which fills
		// them.
		initLayout();
		refreshLayout();
	}

	/**
	 * Iniciem la capa.
	 */
	public void initLayout() {

		// Items of this picker are Group objects, with the visible caption taken from their
		// "groupname" property; the add-group button reads the selected Group back with getValue.
		groupComboBox = new ComboBox();
		groupComboBox.setInputPrompt(locale.getString("COMMUNICATIONLAYOUT_SELECTGROUP_CAPTION"));
		groupComboBox.setDescription(locale.getString("COMMUNICATIONLAYOUT_SELECTGROUP_CAPTION"));
		groupComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		groupComboBox.setImmediate(true);
		groupComboBox.addContainerProperty("groupname", String.class, "");
		groupComboBox.setItemCaptionPropertyId("groupname");
		groupComboBox.setNullSelectionAllowed(false);

		addgroupButton = new Button(locale.getString("COMMUNICATIONLAYOUT_ADDGROUP_CAPTION"));
		addgroupButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				Group group = (Group)groupComboBox.getValue();
				// With no group selected the click does nothing.
				if (group == null)
					return;
				List<Student> students = storage.getStudentsCollection(group.getID());

				// We get the students from the table, and get only the unique ones
				Collection<Student> tablestudents = (Collection)destinationTable.getContainerDataSource().getItemIds();
				UniqueIDSet<Student> uniqueidset = new UniqueIDSet<Student>();
				uniqueidset.addAll(tablestudents);
				// notInSet runs the group's students against a set built from the students already
				// in the table; only the students it returns are added below.
				Collection<Student> uniqs = uniqueidset.notInSet(students);

				for (Student student : uniqs) {
					// The Student object itself becomes the row id, which the selection listener,
					// the remove button and both send loops cast back to Student.
					Item item = destinationTable.addItem(student);
					item.getItemProperty("surname1").setValue(student.getSurname1());
					item.getItemProperty("surname2").setValue(student.getSurname2());
					item.getItemProperty("name").setValue(student.getName());
					item.getItemProperty("email").setValue(student.getEmail());
					item.getItemProperty("smsphone").setValue(student.getSmsphone());
				}
			}
		});

		// Same configuration as the group picker, but its items are Student objects captioned by
		// their full name.
		studentComboBox = new ComboBox();
		studentComboBox.setInputPrompt(locale.getString("COMMUNICATIONLAYOUT_SELECTSTUDENT_CAPTION"));
		studentComboBox.setDescription(locale.getString("COMMUNICATIONLAYOUT_SELECTSTUDENT_CAPTION"));
		studentComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		studentComboBox.setImmediate(true);
		studentComboBox.addContainerProperty("fullname", String.class, "");
		studentComboBox.setItemCaptionPropertyId("fullname");
		studentComboBox.setNullSelectionAllowed(false);

		addstudentButton = new Button(locale.getString("COMMUNICATIONLAYOUT_ADDSTUDENT_CAPTION"));
		addstudentButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				Student student = (Student)studentComboBox.getValue();
				// The set is rebuilt from the table's current rows on every click, so it reflects
				// rows removed since the last click.
				UniqueIDSet<Student> uniqueidset = new UniqueIDSet<Student>();
				uniqueidset.addAll((Collection)destinationTable.getContainerDataSource().getItemIds());

				// We insert into the students table unique items only
				if ( !uniqueidset.contains(student)) {
					Item item = destinationTable.addItem(student);
					item.getItemProperty("surname1").setValue(student.getSurname1());
					item.getItemProperty("surname2").setValue(student.getSurname2());
					item.getItemProperty("name").setValue(student.getName());
					item.getItemProperty("email").setValue(student.getEmail());
					item.getItemProperty("smsphone").setValue(student.getSmsphone());
				}
			}
		});

		removeButton = new Button(locale.getString("COMMUNICATIONLAYOUT_QUITSTUDENT_CAPTION"));
		// Disabled until the table's value-change listener sees a non-empty selection.
		removeButton.setEnabled(false);
		removeButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				// Removes each selected student row and clears the contacts table, whose rows
				// belong to the selection that is being removed.
				for (Student student : (Collection<Student>)destinationTable.getValue()) {
					destinationTable.removeItem(student);
					studentContactsTable.removeAllItems();
				}
			}
		});

		removeallButton = new Button(locale.getString("COMMUNICATIONLAYOUT_CLEAR_CAPTION"));
		// Toggled by the item-set-change listener below according to whether the table has any
		// rows.
		removeallButton.setEnabled(false);
		removeallButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				destinationTable.removeAllItems();
				studentContactsTable.removeAllItems();
			}
		});

		destinationTable = new Table();
		destinationTable.setImmediate(true);
		destinationTable.setSelectable(true);
		// With multi-select on, getValue returns a collection of selected Students, possibly
		// empty. The value-change listener and the remove button both cast it to Collection.
		destinationTable.setMultiSelect(true);
		destinationTable.setNullSelectionAllowed(true);
		destinationTable.setColumnReorderingAllowed(true);
		destinationTable.setColumnCollapsingAllowed(true);
		destinationTable.setStyleName("striped");
		destinationTable.setSizeUndefined();
		destinationTable.setHeight("140");
		destinationTable.setWidth("100%");
		destinationTable.addContainerProperty("surname1", String.class, "", locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"), null, "b");
		destinationTable.addContainerProperty("surname2", String.class, "", locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"), null, "b");
		destinationTable.addContainerProperty("name", String.class, "", locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"), null, "b");
		destinationTable.addContainerProperty("email", String.class, "", locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"), null, "b");
		destinationTable.addContainerProperty("smsphone", String.class, "", locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"), null, "b");
		destinationTable.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				// The contacts table is cleared first and then rebuilt from the whole current
				// selection on every change.
				studentContactsTable.removeAllItems();
				Collection<Student> studentsCollection = (Collection<Student>)destinationTable.getValue();
				boolean multiselect = true;
				if (studentsCollection.size() > 0) {
					removeButton.setEnabled(true);
					for (Student student : studentsCollection) {
						Collection<Contact> contactCollection =
									AttendancemanagerApplication.storage.getContactCollection(student.getID());
						for (Contact contact : contactCollection) {
							// Multi-selection provoke loose prior values in table.
							if (studentsCollection.size() > 1) {
								multiselect = true;
							} else {
								multiselect = false;
							}
							// Each call reloads every contact of the student. Because rows are
							// keyed by contact id, repeated calls for the same contact do not add
							// duplicate rows.
							refreshContactsTable(studentContactsTable, student, multiselect);
						}
					}
				} else {
					// An empty selection disables removal, since there would be nothing to remove.
					removeButton.setEnabled(false);
				}
			}
		});

		destinationTable.addListener(new ItemClickEvent.ItemClickListener() {

			public void itemClick(ItemClickEvent event) {
			}
		});

		destinationTable.addListener(new Container.ItemSetChangeListener() {

			public void containerItemSetChange(Container.ItemSetChangeEvent event) {
				// Fires on any add, remove or clear, so the clear-all button is enabled exactly
				// while the table has rows.
				if (destinationTable.getContainerDataSource().size() > 0) {
					removeallButton.setEnabled(true);
				} else {
					removeallButton.setEnabled(false);
				}
			}
		});

		// Right-hand column holding the group picker, the student picker and the two removal
		// buttons.
		VerticalLayout v1Layout = new VerticalLayout ();
		v1Layout.setSizeFull();
		v1Layout.setSpacing(true);
		Panel groupPanel = new Panel(locale.getString("COMMUNICATIONLAYOUT_GROUPPANEL_CAPTION"));
		groupPanel.setStyleName("bubble");
		groupPanel.addComponent(groupComboBox);
		groupPanel.addComponent(addgroupButton);
		groupPanel.setSizeUndefined();
		groupPanel.getContent().setSizeFull();

		Panel studentPanel = new Panel(locale.getString("COMMUNICATIONLAYOUT_STUDENTPANEL_CAPTION"));
		studentPanel.setStyleName("bubble");
		studentPanel.addComponent(studentComboBox);
		studentPanel.addComponent(addstudentButton);
		studentPanel.setSizeUndefined();
		studentPanel.getContent().setSizeUndefined();

		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.addComponent(removeButton);
		buttonLayout.addComponent(removeallButton);
		buttonLayout.setSpacing(true);

		v1Layout.addComponent(groupPanel);
		v1Layout.addComponent(studentPanel);
		v1Layout.addComponent(buttonLayout);

		Panel destinationPanel = new Panel(locale.getString("COMMUNICATIONLAYOUT_DESTINATIONS_CAPTION"));
		destinationPanel.setStyleName("bubble");
		destinationPanel.setSizeFull();

		// Student Table.
		contactsPanel = new Panel();
		// This caption is a literal, not a bundle lookup, so it does not change with the locale.
		contactsPanel.setCaption("Estudiants");
		contactsPanel.setSizeFull();
		contactsPanel.setImmediate(true);
		contactsPanel.addComponent(destinationTable);

		// Contacts table
		studentContactsTable = new Table();
		studentContactsTable.setImmediate(true);
		studentContactsTable.setSelectable(true);
		studentContactsTable.setMultiSelect(true);
		studentContactsTable.setNullSelectionAllowed(true);
		studentContactsTable.setColumnReorderingAllowed(true);
		studentContactsTable.setColumnCollapsingAllowed(true);
		studentContactsTable.setStyleName("striped");
		studentContactsTable.setSizeUndefined();
		studentContactsTable.setHeight("140");
		studentContactsTable.setWidth("100%");
		// Overrides the earlier setSelectable(true), so rows cannot be selected and the priority
		// check boxes are the only interactive cells.
		studentContactsTable.setSelectable(false);
		studentContactsTable.addContainerProperty("studentname", String.class, "");
		studentContactsTable.addContainerProperty("surname1", String.class, "");
		studentContactsTable.addContainerProperty("surname2", String.class, "");
		studentContactsTable.addContainerProperty("name", String.class, "");
		studentContactsTable.addContainerProperty("parent", String.class, "");
		studentContactsTable.addContainerProperty("smsphone", String.class, "");
		// This column holds live CheckBox components, which the table renders as widgets inside
		// each row.
		studentContactsTable.addContainerProperty("priority", CheckBox.class, "");
		// Headers are given in column order; the first labels the student's name and the next
		// three label the contact's own name fields.
		studentContactsTable.setColumnHeaders(new String[] {
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_NAME") + " Estudiant",
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME1"),
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SURNAME2"),
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_NAME"),
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_PARENT"),
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_SMSPHONE"),
			AttendancemanagerApplication.locale.getString("STUDENTCONTACT_PRIORITY")
		});

		studentContactsPanel = new Panel();
		studentContactsPanel.setCaption("Contactes del estudiant");
		studentContactsPanel.setSizeFull();
		studentContactsPanel.setImmediate(true);
		studentContactsPanel.addComponent(studentContactsTable);

		HorizontalLayout h1total = new HorizontalLayout();

		VerticalLayout v1final = new VerticalLayout();
		v1final.setImmediate(true);
		v1final.setSpacing(true);
		v1final.setSizeFull();
		v1final.addComponent(contactsPanel);
		v1final.addComponent(studentContactsPanel);

		h1total.setSizeFull();
		h1total.setSpacing(true);
		h1total.addComponent(v1final);
		h1total.addComponent(v1Layout);
		// Expand ratios split the spare width in proportion 1 to 0.3, so the tables get about 77%
		// and the pickers about 23%.
		h1total.setExpandRatio(v1final, 1f);
		h1total.setExpandRatio(v1Layout, 0.3f);

		destinationPanel.addComponent(h1total);
		destinationPanel.getContent().setSizeFull();

		// Envia SMS
		Panel smsPanel = new Panel(locale.getString("COMMUNICATIONLAYOUT_SMSPANEL_CAPTION"));
		smsPanel.setStyleName("bubble");
		smsPanel.setSizeFull();
		smsPanel.getContent().setSizeFull();

		// The field caption has sms.MAX_LENGTH appended, and the same value caps the input length
		// below.
		smsTextField = new TextField(locale.getString("COMMUNICATIONLAYOUT_SMSTEXTFIELD_CAPTION") +
				sms.MAX_LENGTH);
		smsTextField.setMaxLength(sms.MAX_LENGTH);
		smsTextField.setSizeFull();

		final Button sendsmsButton = new Button(locale.getString("COMMUNICATIONLAYOUT_SENDSMS_CAPTION"));
		sendsmsButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				// Sends to every row in the destination table, not only to the selected rows.
				Logger.log("CommunicationLayout: Send SMSs");
				List<NotificationReceipt> receipts = new ArrayList<NotificationReceipt>();
				for (Student student : (Collection<Student>)destinationTable.getContainerDataSource().getItemIds()) {
					// One receipt is recorded per attempt, with phone number, success flag and
					// message. Example: two students, each with one priority contact, give four
					// sendSMS calls and four receipts.
					boolean status = sms.sendSMS(student.getSmsphone(), (String)smsTextField.getValue());
					receipts.add(new NotificationReceipt(student.getSmsphone(), status,
							(String)smsTextField.getValue()));
					Collection<Contact> contactsCollection =
						AttendancemanagerApplication.storage.getContactCollection(student.getID());
					for (Contact contact : contactsCollection) {
						// Priority is re-read from storage, so check-box changes saved through
						// updateContactPriority apply to the next send.
						if (contact.isPriority()) {
							status = sms.sendSMS(contact.getSmsphone(), (String)smsTextField.getValue());
							receipts.add(new NotificationReceipt(contact.getSmsphone(), status,
									(String)smsTextField.getValue()));
							// Writes each priority contact's id and name to standard output.
							System.out.println(("-" + contact.getIdContact() + " " +
											contact.getName()));
						}
					}
				}
				CreatePDF pdf = new CreatePDF();
				// The receipts PDF is offered through the button's window, under a file name made
				// unique by the current time in milliseconds.
				app.DownloadFile(sendsmsButton.getWindow(), pdf.smsList(receipts),
						"sms-" + System.currentTimeMillis()  + ".pdf", "application/pdf");
			}
		});
		Button clearsmsButton = new Button(locale.getString("COMMUNICATIONLAYOUT_CLEAR_CAPTION"));
		clearsmsButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				// Only the message text is cleared; the destination table is left untouched.
				smsTextField.setValue("");
			}
		});

		HorizontalLayout smsbuttonsLayout = new HorizontalLayout();
		smsbuttonsLayout.addComponent(sendsmsButton);
		smsbuttonsLayout.addComponent(clearsmsButton);

		VerticalLayout smsVerticalLayout = new VerticalLayout();
		smsVerticalLayout.setSizeFull();
		smsVerticalLayout.addComponent(smsTextField);
		smsVerticalLayout.setExpandRatio(smsTextField, 1f);
		smsVerticalLayout.addComponent(smsbuttonsLayout);

		smsPanel.addComponent(smsVerticalLayout);

		// Envia mails
		Panel mailPanel = new Panel(locale.getString("COMMUNICATIONLAYOUT_MAILPANEL_CAPTION"));
		mailPanel.setStyleName("bubble");
		mailPanel.setSizeFull();
		mailPanel.getContent().setSizeFull();

		mailsubjectTextField = new TextField(locale.getString("COMMUNICATIONLAYOUT_MAILSUBJECT_CAPTION"));
		// The subject is capped at 255 characters and the body at 4096.
		mailsubjectTextField.setMaxLength(255);
		mailsubjectTextField.setWidth("100%");

		mailbodyTextField = new TextField(locale.getString("COMMUNICATIONLAYOUT_MAILBODY_CAPTION"));
		mailbodyTextField.setMaxLength(4096);
		mailbodyTextField.setSizeFull();

		Button sendmailButton = new Button(locale.getString("COMMUNICATIONLAYOUT_SENDMAIL_CAPTION"));
		sendmailButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				Logger.log("CommunicationLayout: Send mails");
				// Subject and body are set once per batch; inside the loop only the recipient
				// changes before each sendMail.
				mail.setSubject((String)mailsubjectTextField.getValue());
				mail.setBodyText((String)mailbodyTextField.getValue());
				List<NotificationReceipt> receipts = new ArrayList<NotificationReceipt>();
				for (Student student : (Collection<Student>)destinationTable.getContainerDataSource().getItemIds()) {
					mail.setTo(student.getEmail());
					boolean status = mail.sendMail();
					// Receipts record the recipient address, the status and the body text; the
					// subject is not included.
					receipts.add(new NotificationReceipt(student.getEmail(), status,
							(String)mailbodyTextField.getValue()));
					Collection<Contact> contactsCollection =
						AttendancemanagerApplication.storage.getContactCollection(student.getID());
					for (Contact contact : contactsCollection) {
						if (contact.isPriority()) {
							mail.setTo(contact.getEmail());
							status = mail.sendMail();
							receipts.add(new NotificationReceipt(contact.getEmail(), status,
									(String)mailbodyTextField.getValue()));
						}
					}
				}
				CreatePDF pdf = new CreatePDF();
				// Unlike the SMS handler, this uses the layout's own window for the download.
				app.DownloadFile(getWindow(), pdf.mailList(receipts),
						"mail-" + System.currentTimeMillis() + ".pdf", "application/pdf");
			}
		});
		Button clearmailButton = new Button(locale.getString("COMMUNICATIONLAYOUT_CLEAR_CAPTION"));
		clearmailButton.addListener(new Button.ClickListener() {

			public void buttonClick(Button.ClickEvent event) {
				// Clears both subject and body but leaves the recipients as they are.
				mailsubjectTextField.setValue("");
				mailbodyTextField.setValue("");
			}
		});

		HorizontalLayout mailbuttonsLayout = new HorizontalLayout();
		mailbuttonsLayout.addComponent(sendmailButton);
		mailbuttonsLayout.addComponent(clearmailButton);

		VerticalLayout mailVerticalLayout = new VerticalLayout();
		mailVerticalLayout.setSizeFull();
		mailVerticalLayout.addComponent(mailsubjectTextField);
		mailVerticalLayout.addComponent(mailbodyTextField);
		mailVerticalLayout.setExpandRatio(mailbodyTextField, 1f);
		mailVerticalLayout.addComponent(mailbuttonsLayout);

		mailPanel.addComponent(mailVerticalLayout);

		HorizontalLayout h2Layout = new HorizontalLayout();
		h2Layout.setSizeFull();
		h2Layout.setSpacing(true);

		h2Layout.addComponent(smsPanel);
		h2Layout.addComponent(mailPanel);

		// The layout fills its parent, and the expand ratios below give 70% of the height to the
		// destination area and 30% to the SMS and mail panels.
		setSizeFull();
		setSpacing(true);
		this.addComponent(destinationPanel);
		this.addComponent(h2Layout);
		setExpandRatio(destinationPanel, 0.7f);
		setExpandRatio(h2Layout, 0.3f);
	}

	/**
	 * Refresquem la capa.
	 */
	public void refreshLayout() {
		// Only the pickers are reloaded; the destination and contact tables keep their rows.
		loadCombos();
	}

	/**
	 * Carreguem i refresquem la informació de la taula de contactes.
	 * @param contactsTable table.
	 * @param student student.
	 * @param multiselect true to collect values.
	 */
	private void refreshContactsTable(Table contactsTable, Student student, boolean multiselect) {
		// In single-selection mode the table is emptied first, so it shows only this student's
		// contacts; otherwise rows are appended.
		if (!multiselect) {
			contactsTable.removeAllItems();
		}
		Collection<Contact> contactsCollection =
					AttendancemanagerApplication.storage.getContactCollection(student.getID());
		for (final Contact contactInfo : contactsCollection) {
			// Each row gets its own check box, preset from the stored priority flag.
			CheckBox priorityCheckBox = new CheckBox();
			priorityCheckBox.setImmediate(true);
			if (contactInfo.isPriority()) {
				priorityCheckBox.setValue(true);
			}
			final Object[] row = new Object[] {
				student.getName(),
				contactInfo.getSurname1(),
				contactInfo.getSurname2(),
				contactInfo.getName(),
				contactInfo.getParent(),
				contactInfo.getSmsphone(),
				priorityCheckBox
			};
			// Row id is the contact id. Table.addItem with a cell array returns null without
			// adding anything when the id already exists, so a contact that is already shown is
			// not repeated.
			contactsTable.addItem(row, new Integer(contactInfo.getIdContact()));
			// Clicking writes the new state into the Contact object and saves it at once through
			// updateContactPriority; the two branches differ only in the flag value.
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

	/**
	 * Carreguem els combos.
	 */
    public void loadCombos() {

    	// Clearing first means repeated refreshes replace the items rather than adding to them.
    	groupComboBox.removeAllItems();
    	List<Group> groups = null;
    	if (admin) {
    		groups = storage.allGroups();
    	} else {
    		groups = storage.allGroups(app.user);
    	}
    	for (Group group : groups) {
    		Item item = groupComboBox.addItem(group);
    		// addItem returns null for an id that is already present, so a group listed twice is
    		// added only once and no caption is set on the null.
    		if (item != null) {
    			item.getItemProperty("groupname").setValue(group.getName());
    		}
    	}
    	// We setValue the first value.
    	if (!groups.isEmpty()) {
    		// Preselects the first group so the add-group button works without the user choosing
    		// one first.
    		groupComboBox.select(groups.get(0));
    	}

    	// The student picker is rebuilt the same way, using getStudentsCollection with a user id
    	// when the user is not an admin.
    	studentComboBox.removeAllItems();
    	List<Student> students = null;
    	if (admin) {
    		// All students.
    		students = storage.getStudentsCollection(0);
    	} else {
    		// Students from this user.
    		students = storage.getStudentsCollection(0, app.user.getID());
    	}
    	for (Student student : students) {
    		Item item = studentComboBox.addItem(student);
    		// A null item again means the Student id was already present, so a duplicate is
    		// skipped.
    		if (item != null) {
    			item.getItemProperty("fullname").setValue(student.getFullName());
    		}
    	}
    	// We setValue the first value.
    	if (!students.isEmpty()) {
    		// Preselecting the first student gives the add-student button a value whenever the
    		// list is not empty.
    		studentComboBox.select(students.get(0));
    	}
    }

}
