/*
 * Builds a panel for writing a message to a list of students and sending it by email, by SMS or
 * both. The layout is built on the first attach: the form is bound to a MessageInfo bean, and
 * MyFormFieldFactory supplies a recipient picker (ListSelectField) and a send-option combo whose
 * changes swap the message length validator and the information text. Recipients reach the picker
 * through SearchWindow, which loads groups and their students from storage and copies the chosen
 * rows into the picker's container. The send button runs commit, which validates the form and then
 * calls sendMessage; each channel is used only if it is chosen in the combo and switched on in the
 * server settings bundle.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.QueryContainer;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.Sizeable;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomField;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.FormFieldFactory;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Mailer;
import org.talrenex.attendancemanager.core.SMS;

@SuppressWarnings({"serial", "unchecked" })
public class MessageLayout extends VerticalLayout{
// Set on the first attach and also used as the "already built" flag; its user supplies the
// teacher's own address and limits the groups offered when not in admin mode.
private AttendancemanagerApplication app;
	
	// rb is read for server settings (sender address, channel switches, length limits) and locale
	// for every caption and message; both are taken from static fields of the application class
	// when this object is created.
	private ResourceBundle rb=AttendancemanagerApplication.rb;
	private ResourceBundle locale=AttendancemanagerApplication.locale;
	private DatabaseStorage storage=AttendancemanagerApplication.storage;
	// Stays false unless the boolean constructor sets it; true makes the search window offer all
	// groups instead of only the current user's.
	private boolean adminmode=false;
	
	private final Form messageform=new Form();
	// Backing bean for the form; its property names must match the strings passed to
	// setVisibleItemProperties and getField.
	private final MessageInfo messageInfo= new MessageInfo();
	// Holds XML content, and its value is rewritten by setInformationLabel each time the send
	// option changes.
	private Label informationLabel;
	private TextField fromtext;
	private TextField subjecttext;
	private TextField messagetext;
	private Button sendbutton;
	private Button discardbutton;
	private Panel rootPanel;
	
	public MessageLayout(){
		
	}
	
	public MessageLayout(boolean admin){
		adminmode=admin;
	}
	
	// Called once from attach, because the field lookups and the notifications need the form and
	// the window to be in place.
	public void initlayout(){
		//Initialize componentes
		rootPanel= new Panel(locale.getString("MESSAGELAYOUT_ROOTPANEL_CAPTION"));
		rootPanel.setWidth("40%");
		rootPanel.setStyleName("bubble");
		rootPanel.setIcon(new ThemeResource("img/email.png"));
		
		//Create an informationLabel
		informationLabel = new Label("",Label.CONTENT_XML);
		informationLabel.setCaption(locale.getString("MESSAGELAYOUT_INFORMATIONLABEL_CAPTION"));
		informationLabel.setIcon(new ThemeResource("img/information.png"));
		
		//Create a form based on messageInfo class
		BeanItem<MessageInfo> messagebean= new BeanItem<MessageInfo>(messageInfo);
		
		messageform.setItemDataSource(messagebean);
		
		messageform.setFormFieldFactory(new MyFormFieldFactory());
		
		// The fields are created from the bean through MyFormFieldFactory at this point, in this
		// order, so every getField call below must come after it.
		messageform.setVisibleItemProperties(Arrays.asList(new String[]{
				"sendoptions","from","to","sendtome","subject","message"
		}));
		messageform.setValidationVisible(true);
		messageform.setImmediate(true);
		
		//Configure sendtome checkbox
		messageform.getField("sendtome").setValue(true);
		messageform.getField("sendtome").setCaption(locale.getString("MESSAGELAYOUT_SENDMECHECKBOX_CAPTION"));
		
		//Configure from textfield
		fromtext=(TextField) messageform.getField("from");
		fromtext.setWidth("100%");
		// The value is written before the field turns read-only, because a read-only Vaadin field
		// rejects setValue.
		fromtext.setValue(rb.getString("mailer_from"));
		fromtext.setReadOnly(true);
		messageform.getField("from").setRequired(true);
		messageform.getField("from").setCaption(locale.getString("MESSAGELAYOUT_FROMTEXT_CAPTION"));
		messageform.getField("from").setRequiredError(locale.getString("MESSAGELAYOUT_FROMTEXT_REQUIREDERROR"));
		
		//Configure subject texfield
		subjecttext=(TextField) messageform.getField("subject");
		subjecttext.setWidth("100%");
		
		subjecttext.setRequired(false);
		subjecttext.setCaption(locale.getString("MESSAGELAYOUT_SUBJECTFIELD_CAPTION"));
		subjecttext.setRequiredError(locale.getString("MESSAGELAYOUT_SUBJECTMESSAGE_REQUIREDERROR"));
		
		//Configure Message Text field
		messagetext= (TextField) messageform.getField("message");
		messagetext.setWidth("100%");
		// More than one row turns this TextField into a multi-line text area.
		messagetext.setRows(5);
		messagetext.setImmediate(true);
		
		messagetext.setCaption(locale.getString("MESSAGELAYOUT_MESSAGETEXT_CAPTION"));
		
		//Configure to Select field
		messageform.getField("to").setCaption(locale.getString("MESSAGELAYOUT_TOTEXT_CAPTION"));
		messageform.getField("to").setRequiredError(locale.getString("MESSAGELAYOUT_TOTEXT_REQUIREDERROR"));
		
		//Configure Send and Discard buttons
		sendbutton=new Button(locale.getString("MESSAGELAYOUT_SENDBUTTON_CAPTION"),this,"commit");
		sendbutton.setIcon(new ThemeResource("img/accept.png"));
		sendbutton.setStyleName("default");
		
		discardbutton=new Button(locale.getString("MESSAGELAYOUT_DISCARDBUTTON_CAPTION"),this,"discard");
		discardbutton.setIcon(new ThemeResource("img/cancel.png"));
		discardbutton.setStyleName("default");
		
		HorizontalLayout footerlayout=new HorizontalLayout();
		footerlayout.addComponent(sendbutton);
		footerlayout.addComponent(discardbutton);
		footerlayout.setSpacing(true);
		messageform.getFooter().addComponent(footerlayout);
			
		//addComponentes to rootPanel
		rootPanel.addComponent(informationLabel);
		rootPanel.addComponent(messageform);
		
		//Add all compoments to mainLayout
		addComponent(rootPanel);
	}
	
	// Unlike Form.discard, this clears only the text; recipients, the send option and the "send to
	// me" box stay as they are.
	public void discard(){
		//Clear message and subject values
		messageform.getField("message").setValue("");
		messageform.getField("subject").setValue("");
	}
	
	public void attach(){
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		app=(AttendancemanagerApplication) getApplication();
		initlayout();
		// Going from no value to the email option fires the combo's listener, which installs the
		// first length validator on the message and fills the information label.
		messageform.getField("sendoptions").setValue(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_EMAIL"));
	}
	
	// If validation fails, for example no recipients or a message over the length limit, the
	// exception is printed, the form shows its errors and nothing is sent; other exceptions from
	// commit are not caught here.
	public void commit(){
		try{
			messageform.commit();
		}catch(Validator.InvalidValueException ive){
			ive.printStackTrace();
			return;
		}
		sendMessage();
	}
	
	// Joins addresses with ';' and splits them again: the teacher's own address comes first when
	// "send to me" is checked, then the email of every item in the recipient list, selected or
	// not. Example: teacher t@x plus recipients a@x and b@x give "t@x;a@x;b@x" and three entries.
	public String[] getMailsAddressToSend(){
		String to="";
		String[] addresses={};
		
		//Getting items container from to field
		ListSelectField f =(ListSelectField) messageform.getField("to");
		Container container=f.getContainerDataSource();
		Collection<?> collection =container.getItemIds();
		Iterator<?> it=collection.iterator();
		Integer id =null;
		// The unchecked "send to me" box leaves to empty, so the first recipient address is then
		// stored without a leading separator.
		if (isForSendTeacher())
		to=app.user.getEmail();	
		while(it.hasNext()){
			id=(Integer) it.next();
			if("".equals(to)){
				to= (String) container.getItem(id).getItemProperty("email").getValue();
			} else
				to= to + ";" +(String) container.getItem(id).getItemProperty("email").getValue();
		}
		// Returns an empty array when the list is empty and "send to me" is unchecked.
		if(!to.equals("")){addresses=to.toString().split(";");}
		return addresses;
	}
	
	// Every phone is prefixed with ';', so two recipients with p1 and p2 build ";p1;p2", which
	// becomes ["p1","p2"] once the first character is dropped; the teacher's own number is never
	// added.
	public String[] getPhonesNumbersToSend(){
		String to="";
		String[] phones={};
		
		//Getting items container from to field
		ListSelectField f =(ListSelectField) messageform.getField("to");
		Container container=f.getContainerDataSource();
		Collection<?> collection =container.getItemIds();
		Iterator<?> it=collection.iterator();
		Integer id =null;
		while(it.hasNext()){
			id=(Integer) it.next();
			to=to+";"+(String) container.getItem(id).getItemProperty("smsphone").getValue();
		}
		//Skip the leading separator
		if(!to.equals("")) {phones=to.substring(1).split(";");}
		return phones;
	}
	// One Mailer is reused, and its recipient is replaced on each pass, so each address gets a
	// mail of its own and never sees the others.
	private void sendMail(){
		//Build the mail from the form fields
		Mailer newmail = new Mailer();
		newmail.setFrom((String)messageform.getField("from").getValue());
		newmail.setSubject((String)messageform.getField("subject").getValue());
		newmail.setBodyText((String)messageform.getField("message").getValue());
		//send one by one for protection of client
		String[] addresses=getMailsAddressToSend();
		String notification="";
		for(int i=0;i<addresses.length;i++){
			newmail.setTo(new String[]{addresses[i]});
			newmail.sendMail();
			// Lists each address in the tray notification shown once the loop ends.
			notification=notification+"<p> -> "+newmail.getToElements()+"</p>";
		}
		getParent().getWindow().showNotification(locale.getString("REPORTSLAYOUT_SUCCESSMAIL_MESSAGE")+"<br/>"+notification,Window.Notification.TYPE_TRAY_NOTIFICATION );
	}
	// Sends only the message body, one SMS per number from getPhonesNumbersToSend; the subject is
	// not used.
	public void sendSms(){
		//Send one by one for protection client
		SMS sms= new SMS();
		for(String number:getPhonesNumbersToSend()){
			sms.sendSMS(number, (String)messageform.getField("message").getValue());
		}
		getParent().getWindow().showNotification("Messages by sms sended",Window.Notification.TYPE_TRAY_NOTIFICATION);
	}
	
	// The single '&' evaluates both checks every time; for the SMS-and-email option the mails go
	// out before the SMS messages.
	public void sendMessage(){
		//send Message by email
		if(isMessgeToSendEmail() & getEmailActivated())
			sendMail();
		//send message by sms
		if(isMessageToSendSms()& getSmsActivated())
			sendSms();
	}
	
	// The combo's items are the localized captions themselves, so the option is recognised by
	// comparing against the same bundle strings.
	private boolean isMessgeToSendEmail(){
		//return true if email is selected in sendoptions combobox
		if(messageform.getField("sendoptions").getValue().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_EMAIL")) 
				|| messageform.getField("sendoptions").getValue().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMSEMAIL")))
			return true;
		else return false;
	}
	
	public boolean isMessageToSendSms(){
		//return true if sms is selected in sendoptions combobox
		if(messageform.getField("sendoptions").getValue().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMS")) 
				|| messageform.getField("sendoptions").getValue().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMSEMAIL")))
			return true;
		else return false;
	}
	// initlayout sets this box to true, so the cast always finds a value once the layout is built.
	public boolean isForSendTeacher(){
		//return true if Send me option is checked
		return (Boolean)messageform.getField("sendtome").getValue();
	}
	// Any setting other than "1" counts as switched off; a missing key makes
	// ResourceBundle.getString throw.
	public boolean getSmsActivated(){
		//Return true if sms service is enabled for server
		if (rb.getString("activated_sms").equals("1"))	
			return true;
		else return false;
	}
	public boolean getEmailActivated(){
		//Return true if email service is enabled for server
		if (rb.getString("activated_email").equals("1"))
			return true;
		else return false;
	}
	// Plain bean that BeanItem exposes as properties through its getter and setter pairs;
	// Form.commit writes the field values back into it.
	public class MessageInfo{
		String sendoptions;
		String to="";
		String from="";
		String subject="";
		String message="";
		boolean sendtome;
		public boolean isSendtome() {
			return sendtome;
		}
		public void setSendtome(boolean sendtome) {
			this.sendtome = sendtome;
		}
		public String getSendoptions() {
			return sendoptions;
		}
		public void setSendoptions(String sendoptions) {
			this.sendoptions = sendoptions;
		}
		public String getSubject() {
			return subject;
		}
		public void setSubject(String subject) {
			this.subject = subject;
		}
		public String getTo() {
			return to;
		}
		public void setTo(String to) {
			this.to = to;
		}
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getMessage() {
			return message;
		}
		public void setMessage(String message) {
			this.message = message;
		}
		
	}
	
	// Creates the custom field for "to", the shared send-option combo for "sendoptions" and
	// Vaadin's default field for every other property.
	public class MyFormFieldFactory extends DefaultFieldFactory implements FormFieldFactory{
		private static final long serialVersionUID = 5845192054295782123L;
		/**
		 * Created once per factory, so every request for "sendoptions" returns this same combo.
		 */
		final ComboBox optionsCombo= new ComboBox(locale.getString("MESSAGELAYOUT_OPTIONSCOMBOBOX_CAPTION"));
		/**
		 * Holds the last field created; the "sendoptions" branch returns early and never touches
		 * it.
		 */
		private Field f;
		private StringLengthValidator stringlenghtvalidator;
		public Field createField(Item item,Object propertyId, Component uiContext){
			//Check the field type
			if ("to".equals(propertyId)){
				//Create ListSelectField
				f=new ListSelectField();
				f.setRequired(true);
			}
			else if("sendoptions".equals(propertyId)){
				optionsCombo.setRequiredError(locale.getString("MESSAGELAYOUT_OPTIONSCOMBOBOX_REQUIREDERROR"));
				optionsCombo.setRequired(true);
				optionsCombo.setImmediate(true);
				optionsCombo.setNullSelectionAllowed(false);
				optionsCombo.addItem(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_EMAIL"));
				optionsCombo.addItem(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMS"));
				optionsCombo.addItem(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMSEMAIL"));
				// Drops the previous validator before adding the new one, so only the limit for
				// the current option applies to the message.
				optionsCombo.addListener(new Property.ValueChangeListener(){
					public void valueChange(final Property.ValueChangeEvent event) {
						if(stringlenghtvalidator!=null)
							messageform.getField("message").removeValidator(stringlenghtvalidator);
						stringlenghtvalidator=getLengthMessageValidator(optionsCombo.getValue().toString());
						messageform.getField("message").addValidator(stringlenghtvalidator);
						setInformationLabel(optionsCombo.getValue().toString());
					}
				});
				
				return optionsCombo;
			}
			else{
				//Create suitable default field based on type of property
				f= super.createField(item, propertyId, uiContext);
			}
			//Add it to uicontext
			f.setParent(((Form) uiContext).getLayout());
			//Config some properties
			f.setWidth("100%");
			return f;
		}
		/**
		 * Chooses the text for the chosen option: for email alone or SMS alone it reports whether
		 * that service is on; any other value (the combined option) names whichever services are
		 * off, or shows the combined text when both are on.
		 */
		private void setInformationLabel(String combooption){
			if(combooption.toString().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_EMAIL")))
				if (getEmailActivated())
					informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORMATIONLABEL_VALUEEMAIL"));
				else informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORLABEL_EMAILNOACTIVATED_BY_ADMIN"));
			else if(combooption.toString().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_SMS")))
				if (getSmsActivated())
					informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORMATIONLABEL_VALUESMS"));
				else informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORLABEL_SMSNOACTIVATED_BY_ADMIN"));
			else{
				if(!getSmsActivated()){
					if(!getEmailActivated())
						informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORLABEL_SMSEMAILNOACTIVATED_BY_ADMIN"));
					else
						informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORLABEL_SMSNOACTIVATED_BY_ADMIN"));
				}else if(!getEmailActivated())
					informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORLABEL_EMAILNOACTIVATED_BY_ADMIN"));
				else
					informationLabel.setValue(locale.getString("MESSAGELAYOUT_INFORMATIONLABEL_VALUESMSEMAIL"));
			}
		}
		/**
		 * Reads the combo's current value rather than the parameter. Email uses mail_max_lenght;
		 * any other option uses sms_max_number, giving 70 for 1 and n*63 otherwise, so 3 allows
		 * 189 characters.
		 */
		private StringLengthValidator getLengthMessageValidator(String combooption){
			//Compare the combooption and return a StringLengthValidator set to range desired
			Integer maxmessagelenght=0;
			if(optionsCombo.getValue().toString().equals(locale.getString("MESSAGELAYOUT_OPTIONSCOMBO_OPTION_EMAIL"))){
			maxmessagelenght=Integer.parseInt(rb.getString("mail_max_lenght"));
			// A minimum of 1 with nulls rejected makes an empty message fail validation; the limit
			// is appended to the error text.
			return new StringLengthValidator(locale.getString("MESSAGELAYOUT_TOOLONG_MESSAGE_ERROR")+String.valueOf(maxmessagelenght), 1, maxmessagelenght,false);}
			else{
				
				Integer sms_max_number=Integer.parseInt( rb.getString("sms_max_number"));
				if(sms_max_number==1) maxmessagelenght = 70;
				else maxmessagelenght = sms_max_number*63;
				
				return new StringLengthValidator(locale.getString("MESSAGELAYOUT_TOOLONG_MESSAGE_ERROR")+String.valueOf(maxmessagelenght),1,maxmessagelenght,false );
			}
		}
		
	}
	
	// Wraps a multi-select list of recipients, each with fullname, email and smsphone properties,
	// with one button that opens the search window and one that removes the selected entries. The
	// container calls go straight to the inner list, and the send code reads every item of that
	// container.
	public class ListSelectField extends CustomField implements Container.Viewer {

		private HorizontalLayout layout= new HorizontalLayout();
		private ListSelect field=new ListSelect();
		private Button searchButton=new Button();
		private Button removeButton = new Button();
		private VerticalLayout vl=new VerticalLayout();
		public ListSelectField(){
			
			field.setSizeUndefined();
			field.setItemCaptionPropertyId("fullname");
			field.setRows(4);
			field.setNullSelectionAllowed(false);
			field.setNewItemsAllowed(false);
			field.setImmediate(true);
			field.setRequired(true);
			field.setMultiSelect(true);
			field.addContainerProperty("fullname",String.class, null);
			field.addContainerProperty("email",String.class, null);
			field.addContainerProperty("smsphone",String.class, null);
			
			searchButton.setStyleName("icon-only");
			searchButton.setIcon(new ThemeResource("img/book_open.png"));
			searchButton.addListener(new Button.ClickListener(){
				public void buttonClick(final Button.ClickEvent event){
					getWindow().addWindow(new SearchWindow());
				}
			});
			
			removeButton.setStyleName("icon-only");
			removeButton.setIcon(new ThemeResource("img/cross.png"));
			removeButton.addListener(new Button.ClickListener(){
				public void buttonClick(final Button.ClickEvent event){
					// The list is multi-select, so its value is a Set of the selected item ids.
					Set<?> values=(Set<?>) field.getValue();
					for (Object v : values){
						field.removeItem(v);
					}
				}
			});
			
			layout.setSizeFull();
			vl.setSizeUndefined();
			vl.setSpacing(true);
			vl.setHeight(100, Sizeable.UNITS_PERCENTAGE);
			vl.addComponent(searchButton);
			vl.addComponent(removeButton);
			layout.addComponent(field);
			layout.addComponent(vl);
			vl.setComponentAlignment(removeButton, Alignment.BOTTOM_CENTER);
			
			super.setWidth(100,Sizeable.UNITS_PERCENTAGE);
			setWidth(100,Sizeable.UNITS_PERCENTAGE);
			layout.setWidth(100, Sizeable.UNITS_PERCENTAGE);
			field.setWidth(100,Sizeable.UNITS_PERCENTAGE);
			// Overrides the earlier setRows(4), so the list shows five rows.
			field.setRows(5);
			// Gives the list all the width left over beside the button column.
			layout.setExpandRatio(field, 1.0f);
			
			
			layout.setSpacing(true);
			setImmediate(true);
			
			setCompositionRoot(layout);
		}
		@Override
		public Class<?> getType() {
			return ListSelect.class;
		}
		@Override
		public Container getContainerDataSource() {
			return field.getContainerDataSource();
		}
		@Override
		public void setContainerDataSource(Container newDataSource) {
			field.setContainerDataSource(newDataSource);
		}
		public Collection getItemIds(){
			return field.getItemIds();
		}
	}
	
	// Modal dialog in which a group is picked, some of its students are chosen in a two-column
	// selector and the add button copies them into the "to" list.
	public class SearchWindow extends Window {
		private static final long serialVersionUID = 1L;
		
		private ComboBox groupscombo;
		private TwinColSelect twincol;
		private Button addbutton;
	
		
		@Override
		public void attach() {
			//Components are built in the constructor
			super.attach();
			
		}
		
		/**
		 * twincol is created before getGroupsComboBox, because that method selects the first group
		 * and the listener it fires loads students into twincol.
		 */
		private SearchWindow(){
			twincol= new TwinColSelect(locale.getString("MESSAGELAYOUT_SEARCHWINDOW_TWINCOL_CAPTION"));
			addbutton= new Button(locale.getString("MESSAGELAYOUT_SEARCHWINDOW_ADDBUTTON_CAPTION"),new Button.ClickListener() {
				private static final long serialVersionUID = 1L;
				// Copies each chosen row's idstudent, fullname, email and smsphone into the
				// recipient container, using idstudent as the item id.
				public void buttonClick(Button.ClickEvent event) {
					ArrayList<Object> list=new ArrayList<Object>();
					list.addAll((Collection<?>) twincol.getValue());
					
					//Recover the to field
					ListSelectField field=(ListSelectField) messageform.getField("to");
					Container container=field.getContainerDataSource();
					Iterator<?> it=list.iterator();
					while(it.hasNext()){
						int id=(Integer) it.next();
						try{
							// A student who is already in the list makes addItem return null; the
							// next call then throws and the catch skips that row, so no one is
							// added twice.
							Item item=container.addItem(twincol.getContainerDataSource().getContainerProperty(id, "idstudent").getValue());
							item.getItemProperty("fullname").setValue(twincol.getContainerDataSource().getContainerProperty(id, "fullname").getValue());
							item.getItemProperty("email").setValue(twincol.getContainerDataSource().getContainerProperty(id, "email").getValue());
							item.getItemProperty("smsphone").setValue(twincol.getContainerDataSource().getContainerProperty(id, "smsphone").getValue());
						} catch(Exception e){e.printStackTrace();}
					}	
				}
			});
			addbutton.setIcon(new ThemeResource("img/add.png"));
							
			groupscombo=getGroupsComboBox();
			
			VerticalLayout vertical = new VerticalLayout();
			vertical.setSizeFull();
			vertical.addComponent(groupscombo);
			vertical.addComponent(twincol);
			vertical.addComponent(addbutton);
			
			twincol.setWidth("500px");

			groupscombo.setImmediate(true);
			groupscombo.setSizeFull();
			
		    // Vaadin 6 windows have a VerticalLayout as default content, which this cast relies
		    // on.
		    VerticalLayout windowlayout=(VerticalLayout) getContent();
		    windowlayout.setSpacing(true);
		    windowlayout.setMargin(true);
		    windowlayout.setSizeUndefined();
		    
		    addComponent(vertical);
		    setModal(true);
		    setResizable(false);
		}
		
		    
			
		    /**
		     * Fills an IndexedContainer keyed by group ID with captions from namegroup, then
		     * selects the first group so its students are shown at once; with no groups nothing is
		     * selected and the selector stays empty.
		     */
		    private ComboBox getGroupsComboBox(){
		    	Integer firstItem=null;
		    	ComboBox groupsCombo=new ComboBox(locale.getString("MESSAGELAYOUT_SEARCHWINDOW_GROUPSCOMBO_CAPTION"));
		    	groupsCombo.addListener(new Property.ValueChangeListener() {
		            private static final long serialVersionUID = 1L;

					public void valueChange(Property.ValueChangeEvent event) {
		                
						// Each change of group replaces the selector's container with a new query
						// for that group, which also drops any selection made in it.
						QueryContainer container=storage.getStudentsContactInfoQueryContainer((Integer) groupsCombo.getValue());
						twincol.setContainerDataSource(container);
						twincol.setItemCaptionPropertyId("fullname");
		            }
		        });
		    	    	
		    	IndexedContainer ic=new IndexedContainer();
		    	ic.addContainerProperty("namegroup", String.class,null);
		    	Iterator<Group> it=getGroupsCollection().iterator();
		    	Item itemGroup=null;
		    	Group group;
		    	while(it.hasNext()){
		    		group=it.next();
		    		 itemGroup=ic.addItem((Integer) group.getID());
		    		 itemGroup.getItemProperty("namegroup").setValue(group.getName());
		    		 if(firstItem==null)
		    		 	firstItem=group.getID();
		    	}
		    	groupsCombo.setContainerDataSource(ic);
		    	groupsCombo.setItemCaptionPropertyId("namegroup");
				if(firstItem!= null)
					groupsCombo.setValue(firstItem);
		    	return groupsCombo;
		    }
	}
	
	// Needs app to be set, so it works only after the first attach.
	private Collection<Group> getGroupsCollection(){
		if(adminmode)
			return storage.allGroups();
		else
			return storage.allGroups(app.user);
	}
	
}
