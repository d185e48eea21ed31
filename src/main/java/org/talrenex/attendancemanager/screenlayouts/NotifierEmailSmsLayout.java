/*
 * Builds a Vaadin screen that finds the students of a group with attendance incidents between two
 * dates and sends each of them an email or SMS notice. Changing the group, either date or the
 * incident type runs valueChange. That call reloads the student rows from storage into missTable
 * through fillIndexedContainer. It then rebuilds the Messages panel with one editable
 * MessageComponent preview for each student whose count for the chosen type is above zero. Each
 * send button walks those previews, sends the ones whose checkbox is unticked, shows a tray
 * notification of the successes and hands a PDF list of all receipts to the application for
 * download.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CreatePDF;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Mailer;
import org.talrenex.attendancemanager.core.NotificationReceipt;
import org.talrenex.attendancemanager.core.SMS;

/**
 * Screen component that listens to its own four filter controls; adminMode, fixed at construction,
 * decides whether every group or only the current user's groups are offered.
 */
@Deprecated
public class NotifierEmailSmsLayout extends VerticalLayout implements Property.ValueChangeListener
{
	/**
	 * Set on the first attach and then used as the guard that stops the layout being built twice;
	 * it also supplies the logged-in user for group filtering and for the %t placeholder.
	 */
	private AttendancemanagerApplication app;
	/**
	 * Configuration bundle, read here only for the mailer_from sender address.
	 */
	private ResourceBundle rb = java.util.ResourceBundle.getBundle("AttendanceManager");
	/**
	 * Localized captions and message templates, taken from the application's static bundle.
	 */
	private ResourceBundle locale = AttendancemanagerApplication.locale;
	private DatabaseStorage storage = AttendancemanagerApplication.storage;
	private ComboBox groupsCombo, missesoptionsCombo;
	private PopupDateField startDate, endDate;
	private Table missTable;
	/**
	 * Holds the rows of the student report; it is created once and then emptied and refilled on
	 * each refresh, so the table is always pointed at the same container object.
	 */
	private IndexedContainer missescontainer;
	private Messages messagesmisspanel;
	private Button sendemailbutton,sendsmsbutton;
	private boolean adminMode = false;
	
	public NotifierEmailSmsLayout(boolean adminMode)
	{
		this.adminMode = adminMode;
	}
	
	/**
	 * Creates every control and nests them: a search panel with the filters and buttons on top,
	 * and below it the student table on the left and the message previews on the right. It must
	 * run before any code touches missTable, groupsCombo or messagesmisspanel, since they are
	 * created here.
	 */
	public void initLayout()
	{	
		HorizontalLayout toplayout = new HorizontalLayout();
		toplayout.setWidth("100%");
		// Combo layout
		HorizontalLayout combosbuttonslayout = new HorizontalLayout();
		combosbuttonslayout.setSpacing(true);
		combosbuttonslayout.setMargin(true);
		
		HorizontalLayout bottomlayout = new HorizontalLayout();
		bottomlayout.setWidth("100%");
		bottomlayout.setHeight("100%");
		bottomlayout.setSpacing(true);

		VerticalLayout leftbottomlayout = new VerticalLayout();
		leftbottomlayout.setHeight("100%");
		leftbottomlayout.setSpacing(true);
		
		VerticalLayout rightbottomlayout = new VerticalLayout();
		rightbottomlayout.setHeight("100%");
		rightbottomlayout.setSpacing(true);
		
		// Combos options for the top panel
		Panel searchPanel = new Panel(AttendancemanagerApplication.locale.getString("NOTIFIEREMAILSMS_SEARCHPANEL_CAPTION"));
		searchPanel.setStyleName("bubble");
		ThemeResource resource = new ThemeResource("img/find.png");
		searchPanel.setIcon(resource);
		
		VerticalLayout searchpanellayout = (VerticalLayout) searchPanel.getContent();
		searchpanellayout.setMargin(false);
		searchpanellayout.setSizeUndefined();
		
		Panel tablePanel = new Panel(AttendancemanagerApplication.locale.getString("NOTIFIEREMAILSMS_TABLEMISSES_CAPTION"));
		tablePanel.setStyleName("bubble");
		resource = new ThemeResource("img/user_red.png");
		tablePanel.setIcon(resource);
		tablePanel.getContent().setSizeUndefined();
		
		VerticalLayout tablepanellayout = (VerticalLayout)	tablePanel.getContent();
		tablePanel.setHeight("100%");
		tablepanellayout.setMargin(false);
		tablepanellayout.setSizeFull();
		// The preview panel must exist before the first valueChange, which clears and refills it.
		messagesmisspanel = new Messages();
		
		// Group combo
		groupsCombo = new ComboBox(locale.getString("GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION"));
		groupsCombo.setNullSelectionAllowed(false);
		groupsCombo.setImmediate(true);
		groupsCombo.setRequired(false);
		groupsCombo.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
		groupsCombo.setReadThrough(true);
		groupsCombo.setWidth("100%");
		// Registered here, so the later setValue in fillGroupsCombo fires valueChange.
		groupsCombo.addListener(this);
		groupsCombo.setSizeUndefined();
		
		// Options for the message
		missesoptionsCombo = new ComboBox(locale.getString("MESSAGELAYOUT_OPTIONSCOMBOBOX_CAPTION"));
		missesoptionsCombo.setRequiredError(locale.getString("MESSAGELAYOUT_OPTIONSCOMBOBOX_REQUIREDERROR"));
		missesoptionsCombo.setRequired(true);
		missesoptionsCombo.setImmediate(true);
		missesoptionsCombo.setNullSelectionAllowed(false);
		missesoptionsCombo.addListener(this);	
		missesoptionsCombo.setSizeUndefined();
		
		// Date start
		startDate = new PopupDateField(locale.getString("NOTIFIEREMAILSMS_STARTDATE_CAPTION"));
		// The value is set before addListener, so this initial date does not trigger a refresh.
		startDate.setValue(new Date());
		startDate.setResolution(PopupDateField.RESOLUTION_DAY);
		startDate.setImmediate(true);
		startDate.addListener(this);
		startDate.setSizeUndefined();

		// Date end
		endDate = new PopupDateField(locale.getString("NOTIFIEREMAILSMS_ENDDATE_CAPTION"));
		endDate.setValue(new Date());
		endDate.setResolution(PopupDateField.RESOLUTION_DAY);
		endDate.setImmediate(true);
		endDate.addListener(this);
		endDate.setSizeUndefined();
		
		// Table for misses
		missTable = new Table();
		missTable.setImmediate(true); // react at once when something is selected
		missTable.setSelectable(true);
		missTable.setMultiSelect(true);
		missTable.setColumnReorderingAllowed(true);
		missTable.setColumnCollapsingAllowed(true);
		missTable.setStyleName("striped");
		missTable.setSizeFull();
		
		// Send sms button
		sendsmsbutton = new Button(locale.getString("NOTIFIEREMAILSMS_BUTTON_SENDSMS_CAPTION_PREVIEWPANEL"), new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// Walks the preview rows in table order; the ids are the consecutive integers
				// handed out by addMessage.
				Iterator<Integer> iditemiterator = messagesmisspanel.getTableItemsIds().iterator();
				String alertdescription = "";
				String alertcaption = locale.getString("NOTIFIEREMAILSMS_SMS_ALERT_CAPTION");		
				Collection<NotificationReceipt> receipts = new ArrayList<NotificationReceipt>(); 
				int i = 0;
				while (iditemiterator.hasNext())
				{
					// i counts every row, sent or not, so the numbers in the alert are table
					// positions; for example, if only rows 1 and 3 are sent, the text is
					// 1.-name<br>3.-name.
					i++;
					Integer id = iditemiterator.next();
					MessageComponent messagecomponent = (MessageComponent) messagesmisspanel.getTableContainerProperty(id, "message").getValue();
					// send() is true when the row's checkbox is left unticked.
					if (messagecomponent.send() == true)
					{
						// Failed sends are still recorded in the receipts with status false, but
						// only successes are listed in the notification.
						boolean status = messagesmisspanel.sendSms(messagecomponent);
						// add to the receipts
						receipts.add(new NotificationReceipt(messagecomponent.getSmsPhone(), status , messagecomponent.getBodyText()));
						// add to the notification infowindow
						if (status == true)
						{
							if ("".equals(alertdescription))
								alertdescription = String.valueOf(i)+".-"+messagecomponent.getStudentFullName();
							else
								alertdescription = alertdescription+"<br>"+String.valueOf(i)+".-"+messagecomponent.getStudentFullName();
						}
					}
				}
				// Shown even when nothing was sent, in which case the description is empty.
				getWindow().showNotification(alertcaption, alertdescription, Window.Notification.TYPE_TRAY_NOTIFICATION);
				
				// PDF section
				CreatePDF pdf = new CreatePDF();
				// The PDF is built and offered for download on every click, even for an empty
				// receipt list; the file name carries the current time in milliseconds.
				app.DownloadFile(getWindow(), pdf.smsList(receipts), "sms-"+System.currentTimeMillis()+".pdf", "application/pdf");
			}
			
		});
		sendsmsbutton.setStyleName("default");
		sendsmsbutton.setIcon(new ThemeResource("img/sms_16.png"));
		// Stays disabled until addMessage adds at least one preview.
		sendsmsbutton.setEnabled(false);
		sendsmsbutton.setDescription(locale.getString("NOTIFIEREMAILSMSLAYOUT_SENDSMSBUTTON_DESCRIPTION"));
		
		// Send email button
		sendemailbutton = new Button(locale.getString("NOTIFIEREMAILSMS_BUTTON_SENDMAIL_CAPTION_PREVIEWPANEL"), new Button.ClickListener() 
		{
			public void buttonClick(Button.ClickEvent event)
			{
				// Same flow as the SMS button, but it sends through Mailer and records the email
				// address in each receipt.
				Iterator<Integer> iditemiterator = messagesmisspanel.getTableItemsIds().iterator();
				String alertdescription = "";
				String alertcaption = locale.getString("NOTIFIEREMAILSMS_EMAIL_ALERT_CAPTION");
				Collection<NotificationReceipt> receipts = new ArrayList<NotificationReceipt>(); 
				int i = 0;
				while (iditemiterator.hasNext())
				{
					i++;
					Integer id = iditemiterator.next();
					MessageComponent messagecomponent = (MessageComponent) messagesmisspanel.getTableContainerProperty(id, "message").getValue();
					if (messagecomponent.send() == true)
					{ 
						boolean status = messagesmisspanel.sendEmail(messagecomponent);
						// add to the receipts
						receipts.add(new NotificationReceipt(messagecomponent.getEmail(), status ,messagecomponent.getBodyText()));
						// add to the notification infowindow
						if (status == true)
						{
							if ("".equals(alertdescription))
								alertdescription = String.valueOf(i)+".-"+messagecomponent.getStudentFullName();
							else
								alertdescription = alertdescription+"<br>"+String.valueOf(i)+".-"+messagecomponent.getStudentFullName();
						}
					}
				}
				getWindow().showNotification(alertcaption, alertdescription, Window.Notification.TYPE_TRAY_NOTIFICATION );
				
				// PDF section
				CreatePDF pdf = new CreatePDF();
				app.DownloadFile(getWindow(), pdf.mailList(receipts), "mail-"+System.currentTimeMillis()+".pdf", "application/pdf");
			}
			
		});
		sendemailbutton.setStyleName("default");
		sendemailbutton.setIcon(new ThemeResource("img/email.png"));
		sendemailbutton.setEnabled(false);
		sendemailbutton.setDescription(locale.getString("NOTIFIEREMAILSMSLAYOUT_SENDEMAILBUTTON_DESCRIPTION"));
		
		// Add Components to the combos layout
		combosbuttonslayout.addComponent(groupsCombo);
		combosbuttonslayout.addComponent(startDate);
		combosbuttonslayout.addComponent(endDate);
		combosbuttonslayout.addComponent(missesoptionsCombo);
		combosbuttonslayout.addComponent(sendsmsbutton);
		combosbuttonslayout.addComponent(sendemailbutton);
		combosbuttonslayout.setComponentAlignment(sendsmsbutton, Alignment.BOTTOM_RIGHT);
		combosbuttonslayout.setComponentAlignment(sendemailbutton, Alignment.BOTTOM_RIGHT);
		
		searchPanel.addComponent(combosbuttonslayout);
		toplayout.addComponent(searchPanel);
		
		tablePanel.addComponent(missTable);
		leftbottomlayout.addComponent(tablePanel);
		rightbottomlayout.addComponent(messagesmisspanel);
		bottomlayout.addComponent(leftbottomlayout);
		bottomlayout.addComponent(rightbottomlayout);
		
		leftbottomlayout.setExpandRatio(tablePanel, 1);
		// With ratios 6.5 and 3.5, the spare width splits 65 to 35 between the table and the
		// previews.
		bottomlayout.setExpandRatio(leftbottomlayout, 6.5f);
		bottomlayout.setExpandRatio(rightbottomlayout, 3.5f);
		
		// Add combos layout to the main layout
		addComponent(toplayout);
		addComponent(bottomlayout);

		setSizeFull();
		setSpacing(true);
		setMargin(false,true,false,true);
		// The bottom row takes all the height left after the search panel.
		setExpandRatio(bottomlayout, 1);
	}
	
	/**
	 * Builds the screen once the component is attached, because getApplication returns the
	 * application only from then on.
	 */
	public void attach()
	{
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// app must be assigned before fillGroupsCombo, which reads app.user when not in admin
		// mode.
		app=(AttendancemanagerApplication) this.getApplication();
		initLayout();
		// The last argument is the column alignment: b is left, c is centre and e is right in the
		// Vaadin Table constants.
		missTable.addContainerProperty("surname1",String.class,"",locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1"),null,"b");
		missTable.addContainerProperty("surname2",String.class,"",locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2"),null,"b");
		missTable.addContainerProperty("name",String.class,"",locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),null,"b");
		missTable.addContainerProperty("email",String.class,"",locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_EMAIL"),null,"c");
		missTable.addContainerProperty("smsphone",String.class,"",locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SMSPHONE"),null,"e");
		missTable.addContainerProperty("misscount",Integer.class,0,locale.getString("NOTIFIERLAYOUT_MISS_TABLEHEADER"),null,"c");
		missTable.addContainerProperty("excusedcount",Integer.class,0,locale.getString("NOTIFIERLAYOUT_EXCUSED_TABLEHEADER"),null,"c");
		missTable.addContainerProperty("delaycount",Integer.class,0,locale.getString("NOTIFIERLAYOUT_DELAY_TABLEHEADER"),null,"c");
		missTable.addContainerProperty("expulsioncount",Integer.class,0 , locale.getString("NOTIFIERLAYOUT_EXPULSION_TABLEHEADER"),null,"c");
		missTable.addContainerProperty("alert-image-email-send",Embedded.class, null , "Email", null , "c");
		// Groups are filled first, and their setValue fires valueChange while the type combo is
		// still empty; fillTypeMissCombo's own setValue(1) then fires it again with the first
		// incident type.
		fillGroupsCombo();
		fillTypeMissCombo();
	}
	
	/**
	 * Handles changes from all four filters alike. It reloads the report, drops every preview and
	 * creates a new one for each table row, using the current group item and dates. Rows whose
	 * count for the chosen type is zero are skipped inside addMessage, which also re-enables the
	 * send buttons.
	 */
	@Override
	public void valueChange(Property.ValueChangeEvent event)
	{
		refreshMissTable();
		messagesmisspanel.removeMessages();
		for(Object c : missTable.getItemIds())
			messagesmisspanel.addMessage(missTable.getItem(c), groupsCombo.getItem(getSelectedGroup()), getStartDate(), getEndDate());
	}

	
	/**
	 * Item ids 1 to 4 are the incident type codes that getMisses and setMessage switch on (1 miss,
	 * 2 excused, 3 delay, 4 expulsion); the combo shows the localized captions.
	 */
	private void fillTypeMissCombo()
	{
		missesoptionsCombo.addContainerProperty("typemiss", String.class ,null);
		final String[] typemiss = { locale.getString("NOTIFIERLAYOUT_MISS_COMBO"), 
									locale.getString("NOTIFIERLAYOUT_EXCUSED_COMBO"),
									locale.getString("NOTIFIERLAYOUT_DELAY_COMBO") ,
									locale.getString("NOTIFIERLAYOUT_EXPULSION_COMBO") };
		IndexedContainer	typemisscontainer = new IndexedContainer();
		typemisscontainer.addContainerProperty("typemiss", String.class, null);		
		Item typemissitem = typemisscontainer.addItem(1);
		typemissitem.getItemProperty("typemiss").setValue(typemiss[0]);
		typemissitem = typemisscontainer.addItem(2);
		typemissitem.getItemProperty("typemiss").setValue(typemiss[1]);
		typemissitem = typemisscontainer.addItem(3);
		typemissitem.getItemProperty("typemiss").setValue(typemiss[2]);
		typemissitem = typemisscontainer.addItem(4);
		typemissitem.getItemProperty("typemiss").setValue(typemiss[3]);
		
		missesoptionsCombo.setContainerDataSource(typemisscontainer);
		missesoptionsCombo.setItemCaptionPropertyId("typemiss");
		// Selecting id 1 makes misses the default type and triggers valueChange.
		missesoptionsCombo.setValue(1);
	}
	
	/**
	 * Loads the groups keyed by their ID with the name as caption, and selects the first one
	 * returned by storage; with no groups, the value is set to null.
	 */
	@SuppressWarnings("unchecked")
	private void fillGroupsCombo()
	{
		Integer firstItem = null;
		Group group;
		Item itemGroup = null;
		
		Iterator<Group> it;
		Collection<Group> collection;

		// adminMode lists all groups; otherwise only the groups of the logged-in user are listed.
		if (adminMode) 
			collection = storage.allGroups();
		else
			collection = storage.allGroups(app.user);
		it = collection.iterator();

		IndexedContainer ic = new IndexedContainer();
		ic.addContainerProperty("namegroup", String.class, null);
		
		while (it.hasNext())
		{
			group = it.next();
			itemGroup = ic.addItem(group.getID());
			itemGroup.getItemProperty("namegroup").setValue(group.getName());
			if (firstItem == null)
				firstItem = group.getID();
		}

		groupsCombo.setContainerDataSource(ic);
		groupsCombo.setItemCaptionPropertyId("namegroup");
		groupsCombo.setValue(firstItem);
	}
	
	/**
	 * Rejects an end date earlier than the start with a centred error notification and leaves the
	 * table as it was; equal dates are accepted.
	 */
	private void refreshMissTable()
	{
		Date start = (Date)startDate.getValue();
		Date end = (Date) endDate.getValue();

		if (end.compareTo(start) < 0 )
		{
			Window.Notification n = new Window.Notification(locale.getString("NOTIFIEREMAILSMSLAYOUT_ERROR_NOTIFICATION_CAPTION"),
											  locale.getString("NOTIFIEREMAILSMSLAYOUT_ERROR_NOTIFICATION_DESCRIPTION"), Window.Notification.TYPE_ERROR_MESSAGE);
			n.setPosition(Window.Notification.POSITION_CENTERED);
			n.setDelayMsec(500);
			getWindow().showNotification(n);
		}	
		else 
		{
			// The container is refilled before setContainerDataSource, so the table is pointed at
			// the already refreshed rows.
			fillIndexedContainer();
			missTable.setContainerDataSource(missescontainer);
		}
	}

	private Date getStartDate()
	{
		return (Date)startDate.getValue();
	}
	
	private Date getEndDate()
	{
		return (Date)endDate.getValue();
	}
	
	/**
	 * Returns the group ID that fillGroupsCombo used as item id, or null when no group was loaded.
	 */
	private Integer getSelectedGroup()
	{
		return (Integer)groupsCombo.getValue();
	} 
	
	/**
	 * Escapes the five XML-special characters, so student data can go into XHTML labels. For
	 * example, O'Neil & Co becomes O&#39;Neil &amp; Co. A null text throws.
	 */
	private static String escapeXhtml(String text)
	{
		// The builder starts at the input length, since the output is never shorter.
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray())
		{
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Declares the report columns with null defaults; the property names must match those written
	 * by fillIndexedContainer and read by MessageComponent.
	 */
	private IndexedContainer getIndexedContainer()
	{
		IndexedContainer indexedcontainer = new IndexedContainer();
		indexedcontainer.addContainerProperty("surname1",String.class,null);
		indexedcontainer.addContainerProperty("surname2",String.class,null);
		indexedcontainer.addContainerProperty("name",String.class,null);
		indexedcontainer.addContainerProperty("smsphone",String.class,null);
		indexedcontainer.addContainerProperty("email",String.class,null);
		indexedcontainer.addContainerProperty("misscount", Integer.class,null);
		indexedcontainer.addContainerProperty("excusedcount",Integer.class,null);
		indexedcontainer.addContainerProperty("delaycount",Integer.class,null);
		indexedcontainer.addContainerProperty("expulsioncount",Integer.class,null);
		return indexedcontainer;
	}
	
	/**
	 * Runs the student report for the selected group and date range and stores one item per result
	 * row. Read-only, conversion and SQL errors are printed, and rows read before the error stay
	 * in the container.
	 */
	public void fillIndexedContainer()
	{
		Item item;
		if (missescontainer == null)
			missescontainer = getIndexedContainer();
		else
			missescontainer.removeAllItems();
	
		ResultSet r = storage.studentReport1(getSelectedGroup(), getStartDate(), getEndDate());
		try
		{
			while (r.next() )
			{
				// The student id from the report becomes the item id.
				item = missescontainer.addItem(r.getInt("idstudent"));
				item.getItemProperty("surname1").setValue(r.getString("surname1"));
				item.getItemProperty("surname2").setValue(r.getString("surname2"));
				item.getItemProperty("name").setValue(r.getString("name"));
				item.getItemProperty("smsphone").setValue(r.getString("smsphone"));
				item.getItemProperty("email").setValue(r.getString("email"));
				item.getItemProperty("misscount").setValue(r.getInt("misscount"));
				item.getItemProperty("excusedcount").setValue(r.getInt("excusedcount"));
				item.getItemProperty("delaycount").setValue(r.getInt("delaycount"));
				item.getItemProperty("expulsioncount").setValue(r.getInt("expulsioncount"));
			}			
			r.close();
		}
		catch (Property.ReadOnlyException e)
		{
			e.printStackTrace();
		}
		catch (Property.ConversionException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Panel that lists the preview messages
	 *
	 */
	@SuppressWarnings("serial")
	private class Messages extends Panel
	{
		private static final long serialVersionUID = 1L;
		private Table componentstable = new Table();
		/**
		 * One SMS sender is created per panel and reused for every sendSms call.
		 */
		private SMS sms = new SMS();

		public Messages()
		{	
			// Define the structure of the table for messages
			componentstable.addContainerProperty("message", MessageComponent.class, "", locale.getString("NOTIFIEREMAILSMSLAYOUT_TABLE_PREVIEW_MESSAGES_HEADER"), null,"b");
			componentstable.setHeight("100%");
			componentstable.setWidth("100%");
			addComponent(componentstable);

			VerticalLayout vl = (VerticalLayout) this.getContent();
			vl.setSizeFull();
			vl.setMargin(false);
			// The table takes all the height inside the panel.
			vl.setExpandRatio(componentstable, 1);
			
			this.setCaption(locale.getString("NOTIFIEREMAILSMS_CAPTION_SEARCHPANEL"));
			this.setIcon(new ThemeResource("img/magnifier.png"));
			this.setStyleName("bubble");
			this.setHeight("100%");
		}

		/**
		 * Adds a new message for the message table
		 * @param student -> Item that contains information about the student
		 * @param group -> Item that contains information about the group
		 * @param start -> Start date
		 * @param end -> End date
		 */
		private void addMessage(Item student,Item group,Date start, Date end)
		{
			int misstype = 0;
			try 				
			{ 
				// If the type combo has no value yet, the cast fails, the exception is printed and
				// misstype stays 0.
				misstype = (Integer)missesoptionsCombo.getValue(); 
			} 
			catch(Exception e)
			{ 
				e.printStackTrace(); 
			}
			
			MessageComponent messagecomponent = new MessageComponent(student, misstype, start , end);
			
			// Only students with a positive count for the selected type get a preview; the first
			// such student enables both send buttons.
			if (messagecomponent.getMisses() > 0)
			{
				if (sendemailbutton.isEnabled() == false)
					sendemailbutton.setEnabled(true);
				if (sendsmsbutton.isEnabled() == false)
					sendsmsbutton.setEnabled(true);
				
				// Because removeMessages clears the table before each rebuild, the current size
				// gives consecutive ids 0, 1, 2 in insertion order.
				Integer iditem = componentstable.getItemIds().size();
				componentstable.addItem(iditem);
				Item item = componentstable.getItem(iditem);
				item.getItemProperty("message").setValue(messagecomponent);
			}
		}
		
		/**
		 * Removes all messages
		 */
		private void removeMessages()
		{
			componentstable.removeAllItems();
			// The buttons are disabled together with the table, so nothing can be sent from an
			// empty list until addMessage enables them again.
			sendemailbutton.setEnabled(false);
			sendsmsbutton.setEnabled(false);
		}
		
		/**
		 * Sends the edited body text, not the template, to the student's SMS phone and returns the
		 * sender's result.
		 */
		private boolean sendSms(MessageComponent message)
		{
			String phone = message.getSmsPhone();
			String bodytext = message.getBodyText();
			
			return sms.sendSMS(phone, bodytext);
		}
		
		private boolean sendEmail(MessageComponent message)
		{
			// A new Mailer is created for each message, with the student's address as its only
			// recipient.
			Mailer mail = new Mailer();

			String to[] = { message.getEmail()};
			
			mail.setSubject(message.getSubject());
			mail.setFrom(message.getEmailFrom());
			mail.setTo(to);
			mail.setBodyText(message.getBodyText());
			return mail.sendMail();
		}
		
		
		/**
		 * Returns all table items ids
		 */
		@SuppressWarnings("unchecked")
		private Collection<Integer> getTableItemsIds()
		{
			// The cast holds because addMessage only uses Integer ids.
			return (Collection<Integer>) componentstable.getItemIds();
		}
		
		/**
		 * Returns the table contained property
		 */
		private Property getTableContainerProperty(Object itemId, Object propertyId)
		{
			return componentstable.getContainerProperty(itemId, propertyId);
		}
	}
	
	
	/**
	 * Preview card for one student, showing name, email and phone labels, an editable body filled
	 * from the template for the chosen incident type, and a checkbox read by send(). It keeps the
	 * student item, so the address getters read the report values rather than the escaped label
	 * text.
	 */
	@SuppressWarnings("serial")
	private class MessageComponent extends CustomComponent
	{
		private Label fullnamestudentlabel,emaillabel,phonelabel;
		private TextField bodytextfield;
		private Item itemstudent;
		private CheckBox sendcheckbox;
		private Date startdate,enddate;
		private int misstype;
		/**
		 * Used only for its MAX_LENGTH, which caps the body field.
		 */
		private SMS sms = new SMS();
		
		public MessageComponent(Item itemstudent, int misstype, Date startdate,Date enddate)
		{
			VerticalLayout rootlayout = new VerticalLayout();
			this.itemstudent = itemstudent;
			this.startdate = startdate;
			this.enddate = enddate;
			this.misstype = misstype;
			
			sendcheckbox = new CheckBox(
					locale.getString("NOTIFIEREMAILSMS_CHECKBOX_CAPTION_PREVIEWPANEL"));
			
			// full name
			String fullnamestudent = "";
			// If any name part is null, the concatenation throws before assignment, so the name
			// stays empty.
			try
			{
				fullnamestudent= itemstudent.getItemProperty("surname1").getValue().toString()+" "+
										   itemstudent.getItemProperty("surname2").getValue().toString()+
										   ", "+itemstudent.getItemProperty("name").getValue().toString();

			} catch (Exception e){e.printStackTrace(); }
			
			// Student data is escaped because the label renders its content as XHTML.
			fullnamestudentlabel = new Label(
					"<img src=\"VAADIN/themes/chamaleon/img/user_red.png\"/>"+
					"<strong>"+locale.getString("NOTIFIEREMAILSMS_MESSAGE_CAPTION_NAME")+" </strong>"+escapeXhtml(fullnamestudent),
					Label.CONTENT_XHTML);

			// phone
			String phoneaddress = "";
			try{ phoneaddress= itemstudent.getItemProperty("smsphone").getValue().toString(); } catch (Exception e){e.printStackTrace(); }
			
			phonelabel = new Label(
					"<img src=\"VAADIN/themes/chamaleon/img/phone.png\"/>"+
					"<strong>"+locale.getString("NOTIFIEREMAILSMS_MESSAGE_CAPTION_PHONE")+" </strong>"+escapeXhtml(phoneaddress),
					Label.CONTENT_XHTML);
			
			// email
			String emailaddress = "";
			try { emailaddress = itemstudent.getItemProperty("email").getValue().toString(); } catch (Exception e){e.printStackTrace(); }

			emaillabel = new Label(
					"<img src=\"VAADIN/themes/chamaleon/img/email.png\"/>"+
					"<strong>"+locale.getString("NOTIFIEREMAILSMS_MESSAGE_CAPTION_EMAIL")+" </strong>"+escapeXhtml(emailaddress),
					Label.CONTENT_XHTML);

			// message
			bodytextfield = new TextField();
			bodytextfield.setRows(6);
			bodytextfield.setWidth("100%");
			// Caps typing at the SMS length limit, and the same limit applies to email bodies.
			bodytextfield.setMaxLength(sms.MAX_LENGTH);
			
			//Text fill
			setMessage(misstype);
			
			// Order on the card is name, email, phone, body, checkbox.
			rootlayout.addComponent(fullnamestudentlabel);
			rootlayout.addComponent(emaillabel);
			rootlayout.addComponent(phonelabel);
			rootlayout.addComponent(bodytextfield);
			rootlayout.addComponent(sendcheckbox);
			rootlayout.setMargin(true, false, false, false);
			setCompositionRoot(rootlayout);
		}

		/**
		 * Returns email student address, or "" when the student has none
		 */
		private String getEmail()
		{
			Object email = itemstudent.getItemProperty("email").getValue();
			return email == null ? "" : email.toString();
		}

		/**
		 * Returns sms student phone, or "" when the student has none
		 */
		private String getSmsPhone()
		{
			Object smsphone = itemstudent.getItemProperty("smsphone").getValue();
			return smsphone == null ? "" : smsphone.toString();
		}
		
		/**
		 * Returns the text for the message
		 */
		private String getBodyText()
		{
			return bodytextfield.getValue().toString();
		}
		
		/**
		 * Returns the sender address from the AttendanceManager resource bundle
		 */
		private String getEmailFrom()
		{
			return rb.getString("mailer_from").toString();
		}
		
		/**
		 * Returns subject for the email
		 */
		private String getSubject()
		{
			return locale.getString("NOTIFIEREMAILSMSLAYOUT_MISSES_SUBJECT_EMAIL").toString();
		}
		
		/**
		 * Returns if the message must be send
		 */
		private boolean send()
		{
			// A ticked checkbox therefore keeps this student out of the send.
			return !sendcheckbox.booleanValue();
		}
		
		/**
		 * Returns the student full name
		 */
		private String getStudentFullName()
		{
			// Returns the whole label value, so the image tag and caption markup come along with
			// the name.
			return fullnamestudentlabel.getValue().toString();
		}
		
		/**
		 * Sets the body text for the message
		 */
		private void setMessage(int misstype)
		{
			// Type of message
			String message = "";
			
			// Find difference between start date and end date
			long dif = startdate.getTime() - enddate.getTime();
			// Integer of difference on days
			int dies = (int)(dif / (1000 * 60 * 60 * 24));	
			
			// dies is zero when the dates are less than a full day apart, because the cast
			// truncates toward zero; then the single-day template is used, and any other gap picks
			// the PERIODTIME variant. A type outside 1 to 4 leaves the body empty.
			switch (misstype)
			{
			case 1:	// Misses	
					if (dies == 0)
						message = doMessage(locale.getString("NOTIFIEREMAILSMS_MISS_MESSAGE"));
					else
						message= doMessage(locale.getString("NOTIFIEREMAILSMS_PERIODTIME_MISS_MESSAGE"));
					break;
			case 2: // Excused
					if (dies == 0)
						message = doMessage(locale.getString("NOTIFIEREMAILSMS_EXCUSED_MESSAGE"));
					else
						message= doMessage(locale.getString("NOTIFIEREMAILSMS_PERIODTIME_EXCUSED_MESSAGE"));
					break;
			case 3: // Delay
					if (dies == 0)
						message = doMessage(locale.getString("NOTIFIEREMAILSMS_DELAY_MESSAGE"));
					else
						message= doMessage(locale.getString("NOTIFIEREMAILSMS_PERIODTIME_DELAY_MESSAGE"));
					break;
			case 4: // Expulsion
					if (dies == 0)
						message = doMessage(locale.getString("NOTIFIEREMAILSMS_EXPULSION_MESSAGE"));
					else
						message= doMessage(locale.getString("NOTIFIEREMAILSMS_PERIODTIME_EXPULSION_MESSAGE"));
					break;
			}
			bodytextfield.setValue(message);
		}
		
		/**
		 * Maps the type code to its count column: 1 misses, 2 excused, 3 delay, and any other
		 * code, 4 included, reads expulsioncount.
		 */
		private Integer getMisses()
		{
			if (misstype == 1)
				return (Integer)itemstudent.getItemProperty("misscount").getValue();
			else if (misstype == 3)
				return (Integer)itemstudent.getItemProperty("delaycount").getValue();
			else if (misstype == 2)
				return (Integer)itemstudent.getItemProperty("excusedcount").getValue();
			else
				return (Integer)itemstudent.getItemProperty("expulsioncount").getValue();
		}

		/**
		 * Fills a template by literal text replacement: %n is the name, %s1 and %s2 the surnames,
		 * %m, %j, %d and %e the four counts, %i and %f the dates, %t the logged-in user's full
		 * name and %l a line break. For example, the template %n had %m misses, with name Ana and
		 * misscount 3, becomes Ana had 3 misses. A null value in any of these fields throws.
		 */
		private String doMessage(String message)
		{
			// Dates are formatted day first, with a two-digit month and a four-digit year.
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
			String startdatestring = formatter.format(startdate);
			String enddatestring = formatter.format(enddate);
			message = message.replace("%n", itemstudent.getItemProperty("name").getValue().toString()).
			replace("%s1", itemstudent.getItemProperty("surname1").getValue().toString()).
			replace("%s2",itemstudent.getItemProperty("surname2").getValue().toString()).
			replace("%m", itemstudent.getItemProperty("misscount").getValue().toString()).
			replace("%j", itemstudent.getItemProperty("excusedcount").getValue().toString()).
			replace("%d", itemstudent.getItemProperty("delaycount").getValue().toString()).
			replace("%e", itemstudent.getItemProperty("expulsioncount").getValue().toString()).
			replace("%i",startdatestring).toString().replace("%f",enddatestring).toString().
			replace("%t",app.user.getFullname()).toString().replace("%l", "\n").toString();
			return message;
		}
	}
}
