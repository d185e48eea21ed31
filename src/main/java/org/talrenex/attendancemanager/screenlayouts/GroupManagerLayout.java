/*
 * Builds the group management screen: a toolbar, a table of groups and two student tables (members
 * of the selected group and everyone else) inside split panels, plus modal dialogs to create,
 * edit, delete, include and CSV-import groups. Selection in the groups table drives everything
 * else: its listener reloads both student tables and enables the group actions. Each dialog that
 * changes groups ends with refreshGroups, which reselects the previous row so that the same
 * listener runs again. Every read and write goes through the application's static storage, and all
 * components and dialogs are built on the first attach.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Field;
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
import java.util.ResourceBundle;
import java.util.Set;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Teacher;

/**
 * Root vertical layout of the screen. It stays empty until it is first attached, because the
 * dialogs are built in attach and their field factories receive the application object.
 */
public class GroupManagerLayout extends VerticalLayout {

	/**
	 * Set on the first attach and also acts as the flag that the screen has been built. The upload
	 * handlers use it to reach the main window.
	 */
	private AttendancemanagerApplication app;
	
	
	/**
	 * Modal dialog that collects a name, a comment and a managing teacher, then inserts a new
	 * group. It is created once and shown again and again, so the new button resets its fields
	 * before each showing.
	 */
	private class NewGroupWindow extends Window {

		/**
		 * refreshTeachers and the new button reach into this form directly, so the field ids name,
		 * comment and teacher are relied on outside this class.
		 */
		private final Form groupForm;
		/**
		 * Backing bean for the form. The OK handler reads the field values directly and the form
		 * is never committed, so the bean only supplies the property ids.
		 */
		private final GroupsInfo groupInfo;

		public NewGroupWindow() {

			super();
			this.groupForm = new Form();
			groupInfo = new GroupsInfo();
			// BeanItem exposes the bean's getter/setter pairs as the properties name, comment and
			// teacher. The form makes one field per property.
			BeanItem<GroupsInfo> groupBean = new BeanItem<GroupsInfo>(groupInfo);
			// This first binding builds its fields with the form's default factory. The factory is
			// consulted only when an item is bound, so the bean is bound again once
			// GroupFieldFactory is installed.
			groupForm.setItemDataSource(groupBean, Arrays.asList(
					new String[] {"name", "teacher", "comment"}));
			groupForm.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_FORMTITLE_CAPTION"));
			groupForm.setWriteThrough(false); //important to buffer data until submit
            groupForm.setInvalidCommitted(false); //important to protect data until submit

            //here we declare the special factory for the form. See createField method
            groupForm.setFormFieldFactory(new GroupFieldFactory(app));

            groupForm.setItemDataSource(groupBean);//Bind to the form the bean
            // Sets the display order name, comment, teacher, which differs from the order in the
            // first binding.
            groupForm.setVisibleItemProperties(Arrays.asList(
					new String[] {"name", "comment", "teacher"}));
            // Makes the required and length errors from GroupFieldFactory show next to the fields.
            groupForm.setValidationVisible(true);

            Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// isValid runs the required checks and the length validators on the buffered
					// field values. If any fails, the dialog stays open with the errors visible.
					if (!groupForm.isValid()) {
						return;
					}
					
					// Id 0 is a placeholder; addGroup returns the id that storage gives the row.
					// The teacher value is an Integer item id from the combo: 0 for the
					// placeholder entry, otherwise a teacher's ID.
					Group group = new Group(0, 
							(String)groupForm.getField("name").getValue(),
							(String)groupForm.getField("comment").getValue(),
							(Integer)groupForm.getField("teacher").getValue());
					Integer idnewGroup = AttendancemanagerApplication.storage.addGroup(group);
					
					// The table is reloaded first so that the new row exists before it is
					// selected. Selecting it fires the groups table listener, which loads its
					// student tables and enables edit, delete and include.
					refreshGroups();
					groupsTable.setValue(idnewGroup);
					
					

					// The notice is shown before setValuesEmpty, because it reads the name field.
					// It also goes out before close(), while getParent() still returns the window
					// this dialog was added to.
					getParent().getWindow().showNotification
					(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_GROUPADDED")
							+" "+(String)groupForm.getField("name").getValue(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
					
					// Leaves the reused dialog blank, with the teacher combo back on placeholder
					// item 0.
					setValuesEmpty();
					close();

				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// Cancel clears only name and comment. The teacher is reset when the new
					// button calls setValuesEmpty before the next showing.
					groupForm.getField("name").setValue("");
					groupForm.getField("comment").setValue("");
					close();

				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			// The buttons go into the form footer so that they sit under the fields.
			HorizontalLayout hl = new HorizontalLayout();
			groupForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(groupForm);

			// A Window's content is a VerticalLayout by default. An undefined size lets the dialog
			// shrink to fit its form.
			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			setModal(true);
			setResizable(false);
			
			// Replaces the combo's own caption with the header used for the teacher column in the
			// groups table.
			groupForm.getField("teacher").setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_MANAGERTEACHER"));
			
		}

		/**
		 * Empty form
		 */
		public void setValuesEmpty() {

			groupForm.getField("name").setValue("");
			groupForm.getField("comment").setValue("");
			groupForm.getField("teacher").setValue(0);

		}

	}
	
	/**
	 * Same form as the new-group dialog, but OK updates the group selected in the groups table.
	 * The edit button fills the fields and sets the captions before each showing.
	 */
	private class EditGroupWindow extends Window {

		private final Form groupForm;
		private final GroupsInfo groupInfo;
		private Integer idgroup;

		public EditGroupWindow() {

			super();
			this.groupForm = new Form();
			groupInfo = new GroupsInfo();
			BeanItem<GroupsInfo> groupBean = new BeanItem<GroupsInfo>(groupInfo);
			groupForm.setItemDataSource(groupBean, Arrays.asList(
					new String[] {"name", "teacher", "comment"}));
			groupForm.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_FORMTITLE_CAPTION"));
			groupForm.setWriteThrough(false); //important to buffer data until submit
            groupForm.setInvalidCommitted(false); //important to protect data until submit

            //here we declare the special factory for the form. See createField method
            groupForm.setFormFieldFactory(new GroupFieldFactory(app));

            groupForm.setItemDataSource(groupBean);//Bind to the form the bean
            groupForm.setVisibleItemProperties(Arrays.asList(
					new String[] {"name", "comment", "teacher"}));
            groupForm.setValidationVisible(true);

            Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					if (!groupForm.isValid()) {
						return;
					}

					// The dialog is modal, so the table selection it reads here is the one the
					// edit button used to fill the fields.
					Integer idgroup = (Integer) groupsTable.getValue();
					
					// Carrying the existing id makes updateGroup change that row instead of adding
					// one.
					Group group = new Group(idgroup,
							(String)groupForm.getField("name").getValue(),
							(String)groupForm.getField("comment").getValue(),
							(Integer)groupForm.getField("teacher").getValue());
					AttendancemanagerApplication.storage.updateGroup(group);
					
					// Shown before the fields are cleared, because it reads the name field.
					getParent().getWindow().showNotification
					(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_GROUPEDITED")
							+" "+(String)groupForm.getField("name").getValue(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
					
					// Cleared after use. The edit button loads fresh values before the next
					// showing.
					groupForm.getField("name").setValue("");
					groupForm.getField("comment").setValue("");
					groupForm.getField("teacher").setValue(0);
					
					// refreshGroups already restores the previous selection. Setting the same id
					// again below keeps the edited group selected and its students shown.
					refreshGroups();
					
					groupsTable.setValue(idgroup);

					close();

				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					groupForm.getField("name").setValue("");
					groupForm.getField("comment").setValue("");
					close();

				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));

			HorizontalLayout hl = new HorizontalLayout();
			groupForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			addComponent(groupForm);

			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			setModal(true);
			setResizable(false);
			
		}

		/**
		 * Called by the edit button with the selected group's id before the dialog is shown.
		 */
		public void setIdGroup(Integer idgroup) {
			this.idgroup = idgroup;
		}

	}

	/**
	 * Makes the form's fields by property id. teacher gets one shared combo box; name and comment
	 * get required text fields with length limits. Each dialog creates its own factory, so each
	 * dialog has its own combo.
	 */
	private class GroupFieldFactory extends DefaultFieldFactory  {

		/**
		 * Built once per factory and returned every time the teacher field is asked for.
		 * refreshTeachers later swaps its container and leaves the component in place.
		 */
		final ComboBox teachers = new ComboBox(AttendancemanagerApplication.locale.getString("TEACHERSMANAGERLAYOUT_TEACHERSPANEL_CAPTION"));

		/**
		 * Builds the first teacher list. Item id 0 holds the placeholder caption, then each
		 * teacher is added under its ID with the full name as a property; for teachers with IDs 3
		 * and 8 the item ids are 0, 3, 8.
		 */
		public GroupFieldFactory(AttendancemanagerApplication app) {

			Collection<Teacher> collection = AttendancemanagerApplication.storage.allTeachers();
			
			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("fullname", String.class, null);
			Iterator<Teacher> it = collection.iterator();
			Item item;
			
			// The placeholder is added first so that it is listed first. Its id 0 matches the
			// value set by setValuesEmpty and by the edit button for a group with no teacher.
			item = ic.addItem(0);
			item.getItemProperty("fullname").setValue(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_COMBOBOX_DEFAULTCAPTION"));
			
			while(it.hasNext()) {
				Teacher teacher = it.next();
				item = ic.addItem(teacher.getID());
				item.getItemProperty("fullname").setValue(teacher.getFullname());
			}
			
			// Captions come from the fullname property instead of the raw item ids.
			teachers.setContainerDataSource(ic);
			teachers.setImmediate(true);
			teachers.setItemCaptionPropertyId("fullname");
			// With null selection off, the value is always an existing item id, at least the
			// placeholder 0.
			teachers.setRequired(true);
	    	teachers.setInvalidAllowed(false);
			teachers.setNullSelectionAllowed(false);
			// Typing in the combo keeps the entries whose caption contains the typed text.
			teachers.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			teachers.setReadThrough(true);
			
			// Starts on the placeholder entry.
			teachers.setValue(0);
						
			
		}

		/**
		 * Called once per property each time an item is bound to the form.
		 */
		public Field createField(Item item, Object propertyId, Component uiContext) {

			if("teacher".equals(propertyId)) {

				return teachers;

			}else{

				// For String properties the default factory returns a TextField, which makes the
				// casts below valid.
				Field f = super.createField(item, propertyId, uiContext);

				if("name".equals(propertyId)) {

					TextField tf = (TextField)f;
					tf.setRequired(true);
					tf.setRequiredError(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMEREQUIREDERROR"));
					// Accepts 1 to SHORT_VARCHAR_LENGTH characters; the false argument means null
					// is invalid. The message is built as the too-long text, the limit and the
					// chars word, so a limit of N reads "<too long> N <chars>".
					tf.addValidator(new StringLengthValidator(
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR")+" "+Constants.SHORT_VARCHAR_LENGTH+" "+AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
							1,Constants.SHORT_VARCHAR_LENGTH,false));

				}else if("comment".equals(propertyId)) {

					TextField tf = (TextField)f;
					tf.setRequired(true);
					tf.setRequiredError(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTREQUIREDERROR"));
					// Same rule as name, with LONG_VARCHAR_LENGTH as the upper bound.
					tf.addValidator(new StringLengthValidator(
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTTOOLONGERROR")+" "+Constants.LONG_VARCHAR_LENGTH+" "+AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"),
							1,Constants.LONG_VARCHAR_LENGTH,false));

				}

				return f;

			}

		}

	}

	/**
	 *
	 * A JavaBean, which model the form.
	 *
	 *
	 */
	public class GroupsInfo {

		/**
		 * All three properties are Strings that default to empty. The form takes its property ids
		 * from the getters and setters, and the field factory, not these types, decides that
		 * teacher becomes a combo of Integer ids.
		 */
		public String name = "";
		public String comment = "";
		public String teacher = "";

		public GroupsInfo() {


		}
		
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
		
		public String getTeacher() {
			return teacher;
		}
		
		public void setTeacher(String teacher) {
			this.teacher = teacher;
		}

	}
	
	/**
	 * Dialog for choosing another group; OK passes the selected group and the chosen one to
	 * addGroupToGroup and reports the row count it returns. The include button builds a new one on
	 * each click, so the combo always lists the current groups.
	 */
	private class IncludeGroupWindow extends Window {

		private ComboBox groupsComboBox;
		
		public IncludeGroupWindow() {

			super();
			
			Label messageLabel = new Label();
			String messageString = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_INCLUDEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML content mode lets the localized message contain markup.
			messageLabel.setContentMode(Label.CONTENT_XHTML);

			groupsComboBox = new ComboBox(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPCOMBO_CAPTION"));

			Collection<Group> groups = storage.allGroups();

			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("name", String.class, null);
			// Item ids are group IDs, with the group name as caption.
			for(Group group:groups) {
				Item item = ic.addItem(group.getID());
				item.getItemProperty("name").setValue(group.getName());
			}
			
			groupsComboBox.setContainerDataSource(ic);
			groupsComboBox.setImmediate(true);
			groupsComboBox.setItemCaptionPropertyId("name");
			// Null selection is off, but the combo still starts with no value, which is why OK
			// checks for null.
			groupsComboBox.setNullSelectionAllowed(false);
			groupsComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					
					int idgroupA, idgroupB;
					
					// Nothing is included until a group is chosen in the combo.
					if (groupsComboBox.getValue() == null)
						return;
					// A is the group selected in the groups table; B is the group chosen in the
					// combo.
					idgroupA = (Integer)groupsTable.getValue();
					idgroupB = (Integer)groupsComboBox.getValue();
					
					// The number of rows storage reports is shown in the notification below.
					int rows = storage.addGroupToGroup(idgroupA, idgroupB);
						
					// The groups table is reloaded too, so the selected group's students count
					// follows; reselecting it reloads its student tables.
					refreshGroups();

					// Sent through the parent window before close() detaches this dialog.
					getParent().getWindow().showNotification
					(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_GROUPINCLUDED")
							+" "+rows,
							Window.Notification.TYPE_TRAY_NOTIFICATION);
					
					close();

				}
			});
			
			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					close();
				}
			});
			
			HorizontalLayout hl = new HorizontalLayout();
			hl.setSpacing(true);
			hl.setMargin(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			
			
			addComponent(messageLabel);
			addComponent(groupsComboBox);
			addComponent(hl);

			VerticalLayout layout = (VerticalLayout) getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			setModal(true);
			setResizable(false);
			
		}

	}

	
	/**
	 * Confirmation dialog for deleting a group. The delete button passes the selected row as a
	 * Group through setGroup before showing it.
	 */
	private class DeleteGroupWindow extends Window {

		/**
		 * Placeholder Group with id 0, used until setGroup is called.
		 */
		private Group group = new Group(0,"","",0);
		
		public DeleteGroupWindow() {

			super();
			
			Embedded warningEmbedded = new Embedded(null, new ThemeResource("img/Warning_icon.png"));
			Label messageLabel = new Label();
			String messageString = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML mode lets the localized warning contain markup.
			messageLabel.setContentMode(Label.CONTENT_XHTML);

			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {

					// Deletes with the Group built by the delete button. Its name is read again
					// below for the notice.
					AttendancemanagerApplication.storage.deleteGroup(group);
					
					getParent().getWindow().showNotification
					(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"),
							AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_GROUPDELETED")
							+" "+group.getName(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
					
					// Reloads the table so that the deleted row no longer appears.
					refreshGroups();
					
					close();

				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));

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
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);

			hl.setSizeFull();
			
			addComponent(warningLayout);
			addComponent(hl);
						
			VerticalLayout layout = (VerticalLayout)getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			setModal(true);
			setResizable(false);
			
			
		}

		/**
		 * Called by the delete button with a Group built from the selected row's values.
		 */
		public void setGroup(Group group) {
			this.group = group;
		}
		
	}

	/**
	 * The Upload component streams a CSV file into CSVUploader, which builds a Group for each
	 * record. This window listens for success and failure to refresh the table and report the
	 * outcome.
	 */
	private class ImportGroupWindow extends Window implements Upload.SucceededListener, Upload.FailedListener {
		
		/**
		 * Builds groups through Group's two-String constructor found by reflection. getConstructor
		 * can throw NoSuchMethodException, which is why the enclosing constructor declares it.
		 */
		private CSVUploader csvuploader = new CSVUploader(Group.class.getConstructor(String.class, String.class), Group.getBasicProperties());
		/**
		 * The uploader is passed as the Upload's receiver, so the file's bytes go to it.
		 */
		private Upload upload = new Upload(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"), csvuploader);
		
		public ImportGroupWindow() throws SecurityException, NoSuchMethodException {

			super();

			String alert = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADALERT_MESSAGE");
			// The localized alert text is handed to the uploader for its own messages.
			csvuploader.setAlert(alert);
			addComponent(upload);
			// The uploader is also registered for the upload's events, ahead of this window's two
			// listeners.
			upload.addListener(csvuploader);
			// The window implements both listener interfaces, so the casts pick which addListener
			// overload to call; without them the call would be ambiguous.
			upload.addListener((Upload.SucceededListener) this);
			upload.addListener((Upload.FailedListener) this);
			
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
						
			VerticalLayout layout = (VerticalLayout)getContent();
			layout.setSpacing(true);
			layout.setMargin(true);
			layout.setSizeUndefined();

			setModal(true);
			setResizable(false);
			
		}
		
		/**
		 * After a successful upload the groups are reloaded, the dialog closes and a tray notice
		 * reports how many records were stored and how many failed, read from the uploader's
		 * counters.
		 */
		public void uploadSucceeded(Upload.SucceededEvent event) {
	        // This method gets called when the upload finished successfully
			refreshGroups();
			close();
			System.out.println("Grupos cargados !!!");
			
			// With 5 stored and 2 rejected records the text is the tag, " 5 ", the success text,
			// the tag again, " 2 " and the failure text.
			String finishMessage = new StringBuilder(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE"))
										 .append(" ").append(csvuploader.successfulRecordsCounter).append(" ")
									     .append(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE"))
									     .append(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE"))
									     .append(" ").append(csvuploader.failedRecordsCounter).append(" ")
									     .append(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE"))
									     .toString();
						
			// The uploader turns the message into a Label, and the label's value becomes the
			// notification text.
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);
									
			// This window was closed above and has no parent any more, so the notification goes to
			// this session's main window.
			app.getMainWindow().showNotification
					(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_MESSAGE"),
							(String)finishLabel.getValue(),
							Window.Notification.TYPE_TRAY_NOTIFICATION);
			
	    }

	    /**
	     * On failure the dialog stays open, so the user can pick another file. An error notice
	     * built from the localized failure text goes to the main window.
	     */
	    public void uploadFailed(Upload.FailedEvent event) {
	        // This method gets called when the upload failed
	    	System.out.println("Ohhhh, no he podido insertar los grupos !!!");
	    	String errorMessage = AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");		
			
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			
	    	app.getMainWindow().showNotification
			(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_MESSAGE"),
					(String)errorLabel.getValue(),
					Window.Notification.TYPE_ERROR_MESSAGE);
	    	
	    }
	    
	}
	
	
	
	/**
	 * Copies of the application's static bundle and storage, read when this layout is
	 * instantiated. IncludeGroupWindow uses the storage copy.
	 */
	private ResourceBundle locale = AttendancemanagerApplication.locale;
	private DatabaseStorage storage = AttendancemanagerApplication.storage;
	
	/**
	 * Edit, delete, include, add-student and remove-student are enabled only by the selection
	 * listeners set up in attach.
	 */
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button includeButton;
	private Button importButton;
	private Button addstudentButton;
	private Button removestudentButton;
	
	/**
	 * The groups table is single-select. The two student tables are multi-select and hold the
	 * members and the non-members of the selected group.
	 */
	private Table groupsTable;
	private Table studentsGroupTable;
	private Table studentsNoGroupTable;
	/**
	 * Created once in attach and reused. The include dialog is the exception: a new one is made on
	 * each click.
	 */
	private NewGroupWindow newgroupWindow;
	private EditGroupWindow editgroupWindow;
	private DeleteGroupWindow deletegroupWindow;
	private IncludeGroupWindow includegroupWindow;
	private ImportGroupWindow importgroupWindow;
	
	/**
	 * Creates the buttons, tables, panels and split panels and arranges them. Columns, listeners
	 * and data are added afterwards in attach.
	 */
	private void initLayout() {
		
		//Buttons
		addstudentButton = new Button();
		// The add and remove student buttons carry only an icon and start disabled; the student
		// tables' selection listeners turn them on.
		addstudentButton.setIcon(new ThemeResource("img/24-em-up.png"));
		addstudentButton.setEnabled(false);
		addstudentButton.setWidth("100%");
		addstudentButton.setStyleName("small");

		removestudentButton = new Button();
		removestudentButton.setIcon(new ThemeResource("img/24-em-down.png"));
		removestudentButton.setEnabled(false);
		removestudentButton.setWidth("100%");
		removestudentButton.setStyleName("small");

		// New and import need no selection, so they are the only toolbar buttons enabled from the
		// start.
		newButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/group_add.png"));
		newButton.setStyleName("default");

		// Edit, delete and include stay disabled until a group row is selected.
		editButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/group_edit.png"));
		editButton.setEnabled(false);
		editButton.setStyleName("default");

		deleteButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/group_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");
		
		includeButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_INCLUDEBUTTON_CAPTION"));
		includeButton.setDescription(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_INCLUDEBUTTON_DESCRIPTION"));
		includeButton.setIcon(new ThemeResource("img/user_add.png"));
		includeButton.setEnabled(false);
		includeButton.setStyleName("default");
		
		importButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/group_gear.png"));
		importButton.setStyleName("default");
		
		//Toolbars
		CssLayout toolbargroups = new CssLayout();
		// A CssLayout lets the five toolbar buttons flow in one row with the toolbar style.
		toolbargroups.addComponent(newButton);
		toolbargroups.addComponent(editButton);
		toolbargroups.addComponent(deleteButton);
		toolbargroups.addComponent(includeButton);
		toolbargroups.addComponent(importButton);
		toolbargroups.setStyleName("toolbar");
		toolbargroups.setWidth("100%");
		
		HorizontalLayout toolbarstudentsnogroup = new HorizontalLayout();
		toolbarstudentsnogroup.addComponent(addstudentButton);
		toolbarstudentsnogroup.setSpacing(true);
		toolbarstudentsnogroup.setMargin(false);
		toolbarstudentsnogroup.setWidth("100%");
		
		// Expand ratio 1 makes the single button take the whole width of its row.
		toolbarstudentsnogroup.setExpandRatio(addstudentButton, 1.0f);
		toolbarstudentsnogroup.setComponentAlignment(addstudentButton, Alignment.MIDDLE_CENTER);
		
		HorizontalLayout toolbarstudentsgroup = new HorizontalLayout();
		toolbarstudentsgroup.addComponent(removestudentButton);
		toolbarstudentsgroup.setSpacing(true);
		toolbarstudentsgroup.setMargin(false);
		toolbarstudentsgroup.setWidth("100%");
		
		toolbarstudentsgroup.setExpandRatio(removestudentButton, 1.0f);
		toolbarstudentsgroup.setComponentAlignment(removestudentButton, Alignment.MIDDLE_CENTER);
		
		//Table
		groupsTable = new Table();
		// In immediate mode a selection change reaches the server at once, so the value change
		// listener fires without waiting for another request.
		groupsTable.setImmediate(true);
		groupsTable.setColumnReorderingAllowed(true);
		groupsTable.setColumnCollapsingAllowed(true);
		groupsTable.setStyleName("striped");
		groupsTable.setSizeFull();
		
		studentsGroupTable = new Table();
		studentsGroupTable.setImmediate(true);
		studentsGroupTable.setColumnReorderingAllowed(true);
		studentsGroupTable.setColumnCollapsingAllowed(true);
		studentsGroupTable.setStyleName("striped");
		studentsGroupTable.setSizeFull();
		
		studentsNoGroupTable = new Table();
		studentsNoGroupTable.setImmediate(true);
		studentsNoGroupTable.setColumnReorderingAllowed(true);
		studentsNoGroupTable.setColumnCollapsingAllowed(true);
		studentsNoGroupTable.setStyleName("striped");
		studentsNoGroupTable.setSizeFull();
		
		//Panels
		Panel groupsPanel = new Panel(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION"));
		groupsPanel.addComponent(groupsTable);
		groupsPanel.setSizeFull();
		groupsPanel.setStyleName("bubble");
		groupsPanel.setIcon(new ThemeResource("img/group.png"));
		// The panel content must be full size too, or the table's full size would have nothing to
		// fill.
		groupsPanel.getContent().setSizeFull();
		
		Panel studentsGroupPanel = new Panel(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTSGROUPPANEL_CAPTION"));
		
		Panel studentsNoGroupPanel = new Panel(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTSNOGROUPPANEL_CAPTION"));
		
		studentsGroupPanel.addComponent(studentsGroupTable);
		studentsGroupPanel.addComponent(toolbarstudentsgroup);
		studentsGroupPanel.setSizeFull();
		studentsGroupPanel.setStyleName("bubble");
		studentsGroupPanel.setIcon(new ThemeResource("img/user.png"));
		studentsGroupPanel.getContent().setSizeFull();
		
		studentsNoGroupPanel.addComponent(studentsNoGroupTable);
		studentsNoGroupPanel.setSizeFull();
		studentsNoGroupPanel.setStyleName("bubble");
		studentsNoGroupPanel.setIcon(new ThemeResource("img/user.png"));
		studentsNoGroupPanel.getContent().setSizeFull();
		
		// With no margins and an expand ratio of 1, each table takes all the spare height of its
		// panel. In the members panel the remove toolbar keeps its natural height below the table.
		VerticalLayout vl = (VerticalLayout) studentsNoGroupPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(studentsNoGroupTable,1);
		vl.setSpacing(false);
		vl = (VerticalLayout) studentsGroupPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(studentsGroupTable,1);
		vl.setSpacing(false);
		vl = (VerticalLayout) groupsPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(groupsTable,1);
		vl.setSpacing(false);
		
		//SplitPanels
		VerticalLayout studentsnogroupLayout = new VerticalLayout();
		// The add toolbar sits above the non-members panel, and that panel takes the remaining
		// height.
		studentsnogroupLayout.addComponent(toolbarstudentsnogroup);
		studentsnogroupLayout.addComponent(studentsNoGroupPanel);
		studentsnogroupLayout.setSizeFull();
		studentsnogroupLayout.setExpandRatio(studentsNoGroupPanel, 1.0f);
		
		// Top half shows the selected group's students; bottom half shows the students outside it.
		SplitPanel tablesStudentsSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_VERTICAL);
		tablesStudentsSplitPanel.addComponent(studentsGroupPanel);
		tablesStudentsSplitPanel.addComponent(studentsnogroupLayout);
		tablesStudentsSplitPanel.setSizeFull();
		
		// Groups on the left, both student tables on the right.
		SplitPanel tablesSplitPanel = new SplitPanel(SplitPanel.ORIENTATION_HORIZONTAL);
		tablesSplitPanel.addComponent(groupsPanel);
		tablesSplitPanel.addComponent(tablesStudentsSplitPanel);
		tablesSplitPanel.setSizeFull();
		
		//Layout
		addComponent(toolbargroups);
		addComponent(tablesSplitPanel);
		setSizeFull();
	    // The margins are top, right, bottom, left, so only the left and right sides get a margin.
	    setMargin(false,true,false,true);
		setExpandRatio(tablesSplitPanel, 1.0f);
		setSpacing(true);

	}

	/**
	 * Builds the screen on the first attach. At that point getApplication can return the
	 * application, which the dialogs' field factories are given.
	 */
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;

		// Assigning app here also marks the screen as built, for the check above.
		app = (AttendancemanagerApplication)getApplication();
		
		// Must run first, because everything below configures the tables and buttons it creates.
		initLayout();

		// teacher_idteacher is kept as a String, which the edit and delete buttons parse back to
		// an Integer. students holds the member count that the add and remove buttons adjust
		// locally.
		groupsTable.addContainerProperty("name", String.class, "");
		groupsTable.addContainerProperty("comment", String.class, "");
		groupsTable.addContainerProperty("teacher_idteacher", String.class, "");
		groupsTable.addContainerProperty("tutor", String.class, "");
		groupsTable.addContainerProperty("students", Integer.class, 0);

		// Only name, comment and tutor are shown; the teacher id and the student count stay
		// hidden.
		String[] visiblecolumns = {"name", "comment", "tutor"};
		groupsTable.setVisibleColumns(visiblecolumns);
		
		String[] columnsheaders = {
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_MANAGERTEACHER")
		};
		// The headers follow the order of the visible columns: name, comment, managing teacher.
		groupsTable.setColumnHeaders(columnsheaders);

		groupsTable.setSelectable(true);
		groupsTable.setMultiSelect(false);
		groupsTable.setImmediate(true);
		
		studentsGroupTable.addContainerProperty("surname1", String.class, "");
		studentsGroupTable.addContainerProperty("surname2", String.class, "");
		studentsGroupTable.addContainerProperty("name", String.class, "");
		studentsGroupTable.addContainerProperty("email", String.class, "");
		studentsGroupTable.addContainerProperty("smsphone", String.class, "");
		
		String[] studentscolumnsheaders = {
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE")
		};
		studentsGroupTable.setColumnHeaders(studentscolumnsheaders);
		
		studentsGroupTable.setSelectable(true);
		studentsGroupTable.setMultiSelect(true);
		studentsGroupTable.setImmediate(true);
		
		studentsGroupTable.addListener(new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
            	// In multi-select mode the value is a Set of item ids. Null or an empty set
            	// disables the remove button.
            	Set<?> value = (Set<?>) event.getProperty().getValue();
            	if (value == null || value.size() == 0) {
            		removestudentButton.setEnabled(false);
            	} else {
            		removestudentButton.setEnabled(true);
            	}
            }
		});
		
		studentsNoGroupTable.addContainerProperty("surname1", String.class, "");
		studentsNoGroupTable.addContainerProperty("surname2", String.class, "");
		studentsNoGroupTable.addContainerProperty("name", String.class, "");
		studentsNoGroupTable.addContainerProperty("email", String.class, "");
		studentsNoGroupTable.addContainerProperty("smsphone", String.class, "");
		
		String[] nostudentscolumnsheaders = {
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE")
		};
		studentsNoGroupTable.setColumnHeaders(nostudentscolumnsheaders);
		
		studentsNoGroupTable.setSelectable(true);
		studentsNoGroupTable.setMultiSelect(true);
		studentsNoGroupTable.setImmediate(true);
		
		studentsNoGroupTable.addListener(new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
            	// Same rule as the members table, applied to the add button.
            	Set<?> value = (Set<?>) event.getProperty().getValue();
            	if (value == null || value.size() == 0) {
            		addstudentButton.setEnabled(false);
            	} else {
            		addstudentButton.setEnabled(true);
            	}
            }
		});
		
		// Central selection handler. A selected group reloads both student tables and enables its
		// actions; no selection empties them and disables every group-dependent button.
		groupsTable.addListener(new Property.ValueChangeListener() {
            public void valueChange(Property.ValueChangeEvent event) {
                // The groups table is single-select, so the value is one item id, the group's
                // Integer ID.
                Object value = groupsTable.getValue();
                if (value != null) {
                	refreshStudents((Integer)value);
                    editButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    includeButton.setEnabled(true);
                } else {
                	// The student tables are emptied here because there is no group to query for.
                	studentsGroupTable.removeAllItems();
                	studentsNoGroupTable.removeAllItems();
                    editButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    includeButton.setEnabled(false);
                    removestudentButton.setEnabled(false);
                    addstudentButton.setEnabled(false);
                }
            }
        });
		
		// Built only after app is set, since the new and edit dialogs hand it to their field
		// factories, which also query the teachers.
		newgroupWindow = new NewGroupWindow();
		newgroupWindow.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CAPTION"));
		editgroupWindow = new EditGroupWindow();
		editgroupWindow.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_EDITGROUPWINDOW_CAPTION"));
		deletegroupWindow = new DeleteGroupWindow();
		deletegroupWindow.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_DELETEGROUPWINDOW_CAPTION"));
		// Reflection failures while building the uploader are caught here and only printed.
		try {
			importgroupWindow = new ImportGroupWindow();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		importgroupWindow.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_IMPORTGROUPWINDOW_CAPTION"));
		
		newButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				// getParent() is null while the dialog is not shown, so a second click cannot add
				// it twice. The teacher list is reloaded and the fields cleared before it opens.
				if (newgroupWindow.getParent() == null) {
					refreshTeachers();
					newgroupWindow.setValuesEmpty();
					getWindow().addWindow(newgroupWindow);
				}
			}
		});
		
		editButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				// Reads the selected row's values from the table's container, not from storage.
				Integer idItem = (Integer)groupsTable.getValue();
				Item item = groupsTable.getItem(idItem);

				Integer idGroup = (Integer)groupsTable.getValue();
				String name = (String)item.getItemProperty("name").getValue();
				String comment= (String)item.getItemProperty("comment").getValue();
				String idteacherString = (String)item.getItemProperty("teacher_idteacher").getValue();
				
				Integer idteacher;
				// An empty teacher id maps to placeholder item 0, otherwise it is parsed. For
				// example, "" gives 0 and "7" gives 7.
				if("".equals(idteacherString)) {
					idteacher=0;
				}else {
					idteacher = Integer.parseInt(idteacherString);
				}
				
				// The teacher list is reloaded before the value is set, so that the teacher id
				// exists in the combo.
				refreshTeachers();

				editgroupWindow.setIdGroup(idGroup);

				editgroupWindow.groupForm.getField("name").setValue(name);
				editgroupWindow.groupForm.getField("comment").setValue(comment);
				editgroupWindow.groupForm.getField("teacher").setValue(idteacher);
				
				// The captions are set again on every showing, replacing those derived from the
				// property ids.
				editgroupWindow.groupForm.getField("name").setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
				editgroupWindow.groupForm.getField("comment").setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
				editgroupWindow.groupForm.getField("teacher").setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_MANAGERTEACHER"));
				
				getWindow().addWindow(editgroupWindow);
			}
		});
		
		deleteButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				// Builds the Group to delete from the selected row, mapping the teacher id the
				// same way as the edit button.
				Integer idItem = (Integer)groupsTable.getValue();
				Item item = groupsTable.getItem(idItem);

				Integer idGroup = (Integer)groupsTable.getValue();
				String name = (String)item.getItemProperty("name").getValue();
				String comment= (String)item.getItemProperty("comment").getValue();
				String idteacherString = (String)item.getItemProperty("teacher_idteacher").getValue();
				
				Integer idteacher;
				if("".equals(idteacherString)) {
					idteacher=0;
				}else {
					idteacher = Integer.parseInt(idteacherString);
				}
				deletegroupWindow.setGroup(new Group(idGroup, name, comment, idteacher));

				getWindow().addWindow(deletegroupWindow);
			}
		});
		
		includeButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				
				// A fresh dialog each time, so its combo lists the groups as they are now.
				includegroupWindow = new IncludeGroupWindow();
				includegroupWindow.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_INCLUDEGROUPWINDOW_CAPTION"));
								
				getWindow().addWindow(includegroupWindow);

			}
		});
		
		importButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				// The import dialog is reused for every upload.
				getWindow().addWindow(importgroupWindow);
			}

		});
		
		addstudentButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {

				// The non-members table is multi-select, so its value is a Set of student ids.
				@SuppressWarnings("unchecked")
				Set<Integer> value = (Set<Integer>)studentsNoGroupTable.getValue();
				
				System.out.println(value);
				if(value != null && value.size()>0) {
					Iterator<Integer> it = value.iterator();

					Integer idgroup = (Integer)groupsTable.getValue();
					
					while(it.hasNext()) {
						Integer idstudent = it.next();
						System.out.println(idgroup + " " + idstudent);
						// Each selected student is linked to the selected group, one storage call
						// per student.
						AttendancemanagerApplication.storage.addStudentToGroup(idstudent, idgroup);
					}
					
					// The hidden member count is updated without a query; 12 members plus 3
					// selected students gives 15.
					Integer itemid = (Integer)groupsTable.getValue();
					Integer valuestudents = (Integer)groupsTable.getContainerProperty(itemid, "students").getValue();
					Integer newvaluestudents = valuestudents + value.size();
					groupsTable.getContainerProperty(itemid, "students").setValue(newvaluestudents);
					
					// Reloads both student tables, so the added students move from the non-members
					// table to the members table.
					refreshStudents(idgroup);
					
				}
			}
		});
		
		removestudentButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {

				System.out.println("remove");
				@SuppressWarnings("unchecked")
				Set<Integer> value = (Set<Integer>)studentsGroupTable.getValue();
				
				if(value != null && value.size()>0) {
					Iterator<Integer> it = value.iterator();

					Integer idgroup = (Integer)groupsTable.getValue();
					
					while(it.hasNext()) {
						Integer idstudent = it.next();
						// Each selected member is unlinked from the group, one call per student.
						AttendancemanagerApplication.storage.deleteStudentFromGroup(idgroup, idstudent);
					}
					
					Integer itemid = (Integer)groupsTable.getValue();
					Integer valuestudents = (Integer)groupsTable.getContainerProperty(itemid, "students").getValue();
					// The count drops by the number removed; 15 members minus 2 removed gives 13.
					Integer newvaluestudents = valuestudents - value.size();
					groupsTable.getContainerProperty(itemid, "students").setValue(newvaluestudents);
					
					refreshStudents(idgroup);
					
				}
			}
		});
		
	}

	/**
	 * Public refresh: reloads the groups and both dialogs' teacher lists. It relies on attach
	 * having built the tables and dialogs.
	 */
	public void refreshLayout() {
		refreshGroups();
		refreshTeachers();
	}
	
	/**
	 * Remembers the selected id, reloads the table from the groups query, then selects the same id
	 * again. The new selection fires the groups table listener, which reloads the student tables;
	 * when nothing was selected, nothing is reselected.
	 */
	private void refreshGroups() {

		Integer id = (Integer)groupsTable.getValue();
		AttendancemanagerApplication.storage.refreshTable(AttendancemanagerApplication.storage.getGroupsQueryContainer(), groupsTable);
		if(id!=null) {
			groupsTable.setValue(id);
		}
		
	}

	/**
	 * Loads the members of the group into the top table and the other students into the bottom
	 * table, using two separate queries.
	 */
	private void refreshStudents(Integer idgroup) {
		AttendancemanagerApplication.storage.refreshTable(AttendancemanagerApplication.storage.getStudentsOfGroupQueryContainer(idgroup), studentsGroupTable);
		AttendancemanagerApplication.storage.refreshTable(AttendancemanagerApplication.storage.getStudentsNotInGroupQueryContainer(idgroup), studentsNoGroupTable);
	}


	/**
	 * Rebuilds the teacher list in the same layout as GroupFieldFactory, with placeholder item 0
	 * followed by each teacher's ID. One container is given to both the new and edit dialogs'
	 * combos.
	 */
	public void refreshTeachers() {

		Collection<Teacher> collection = AttendancemanagerApplication.storage.allTeachers();

		IndexedContainer ic = new IndexedContainer();
		ic.addContainerProperty("fullname", String.class, null);
		Iterator<Teacher> it = collection.iterator();
		Item item;
		
		item = ic.addItem(0);
		item.getItemProperty("fullname").setValue(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_COMBOBOX_DEFAULTCAPTION"));
		
		while(it.hasNext()) {
			Teacher teacher = it.next();
			item = ic.addItem(teacher.getID());
			item.getItemProperty("fullname").setValue(teacher.getFullname());
		}
		((AbstractSelect)newgroupWindow.groupForm.getField("teacher")).setContainerDataSource(ic);
		((AbstractSelect)editgroupWindow.groupForm.getField("teacher")).setContainerDataSource(ic);

	}

}
