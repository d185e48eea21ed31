/*
 * Lists terms in a table and lets the user add, edit, delete and bulk-import them through four
 * modal subwindows. Nothing is built in the constructor. On the first attach, initLayout creates
 * the toolbar and table, then attach sets up columns, listeners and windows, then refreshTerms
 * fills the table from the shared AttendancemanagerApplication.storage. Selecting a row enables
 * edit and delete, whose handlers rebuild a Term from the row's string cells and pass it to the
 * matching window. Every window that changes data calls storage first and then the outer
 * refreshTerms, so the table shows the change.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Form;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CSVUploader;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Term;

@SuppressWarnings("serial")
public class TermManagerLayout extends VerticalLayout  {
	/**
	 * Null until the first attach. attach uses it as the "already built" flag, and the import
	 * window uses it to reach the main window.
	 */
	private AttendancemanagerApplication app;
	
	private Button newButton;
	private Button editButton;
	private Button deleteButton;
	private Button importButton;
	private Table termsTable;
	
	/**
	 * Each window is created once in attach and reused on every opening. Its fields keep their
	 * last values unless setValuesEmpty or setTerm resets them.
	 */
	private NewTermWindow newTermWindow;
	private EditTermWindow editTermWindow;
	private DeleteTermWindow deleteTermWindow;
	private ImportTermWindow importTermWindow;
	
	
	/**
	 * Inicializa los controles del diseño para gestionar los terms
	 */
	private void initLayout() {
		
		//Toolbar del panel de terms
		newButton = new Button();
		// All captions come from the static locale bundle, and several keys are shared with the
		// group manager screen.
		newButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWBUTTON_CAPTION"));
		newButton.setIcon(new ThemeResource("img/date_add.png"));
		newButton.setStyleName("default");
		editButton = new Button();
		editButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_EDITBUTTON_CAPTION"));
		editButton.setIcon(new ThemeResource("img/date_edit.png"));
		// Edit and delete start disabled because no row is selected yet; the value change listener
		// added in attach turns them on and off.
		editButton.setEnabled(false);
		editButton.setStyleName("default");
		deleteButton = new Button();
		deleteButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_DELETEBUTTON_CAPTION"));
		deleteButton.setIcon(new ThemeResource("img/date_delete.png"));
		deleteButton.setEnabled(false);
		deleteButton.setStyleName("default");
		importButton = new Button();
		importButton.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_IMPORTBUTTON_CAPTION"));
		importButton.setIcon(new ThemeResource("img/date_go.png"));
		importButton.setStyleName("default");
		// The CssLayout lets the four buttons flow in one row under the "toolbar" style, at full
		// width above the panel.
		CssLayout toolbarterms = new CssLayout();
		toolbarterms.addComponent(newButton);
		toolbarterms.addComponent(editButton);
		toolbarterms.addComponent(deleteButton);
		toolbarterms.addComponent(importButton);
		toolbarterms.setStyleName("toolbar");
		toolbarterms.setWidth("100%");
		
		//Panel terms
		termsTable = new Table();
		// Immediate mode sends selection changes to the server as they happen, so the listener can
		// toggle the toolbar buttons without waiting for another request.
		termsTable.setImmediate(true);
		termsTable.setColumnReorderingAllowed(true);
		termsTable.setColumnCollapsingAllowed(true);
		termsTable.setStyleName("striped");
		
		termsTable.setSizeFull();
		
		//Layout terms
		Panel termsPanel = new Panel();
		termsPanel.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSPANEL_CAPTION"));
		termsPanel.addComponent(termsTable);
		termsPanel.setSizeFull();
		termsPanel.setStyleName("bubble");
		termsPanel.setIcon(new ThemeResource("img/date.png"));
		
		// The cast on the next line relies on the panel's default content being a VerticalLayout.
		// Making that content full size and giving the table expand ratio 1 lets the table fill
		// the whole panel.
		termsPanel.getContent().setSizeFull();
		VerticalLayout vl = (VerticalLayout)termsPanel.getContent();
		vl.setMargin(false);
		vl.setExpandRatio(termsTable,1f);
		vl.setSpacing(false);
		
		
		
		addComponent(toolbarterms);
		addComponent(termsPanel);
		
		setSizeFull();
		// The four arguments are top, right, bottom, left, so only the left and right sides get a
		// margin.
		setMargin(false,true,false,true);
		// The panel takes all leftover height, and the toolbar keeps its natural height.
		setExpandRatio(termsPanel,1f);
		setSpacing(true);
	}
	
	/**
	 * Implementa el interfaz para gestionar los terms
	 */
	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		Logger.log("TermManagerLayout.attach()");
		// getApplication only returns the application once the component is attached, which is why
		// the UI is built here and not in a constructor.
		app = (AttendancemanagerApplication) getApplication();

		initLayout();
		// These property ids must match visiblecolumns and the names the edit and delete listeners
		// read back. The dates are held as strings, and those listeners parse them with the
		// pattern yyyy-MM-dd, so a cell in any other form leaves start or end null.
		termsTable.addContainerProperty("name", String.class, "");
		termsTable.addContainerProperty("comment", String.class, "");
		termsTable.addContainerProperty("start", String.class, "");
		termsTable.addContainerProperty("end", String.class, "");
		// Headers are matched by position to the column order name, comment, start, end; changing
		// one order means changing the other.
		termsTable.setColumnHeaders(new String[] {
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
				AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"), 
				AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"),
				AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"),});
		String[] visiblecolumns = {"name","comment","start","end"};
		termsTable.setVisibleColumns(visiblecolumns);
		termsTable.setSelectable(true);
		// With single selection, getValue returns one item id or null and never a set, which the
		// Integer casts in the button listeners depend on.
		termsTable.setMultiSelect(false);
		termsTable.setImmediate(true);
		termsTable.addListener(new Property.ValueChangeListener() {
	        @Override
	        public void valueChange(Property.ValueChangeEvent event) {
	        	// The value is null when the selection is cleared, for example by clicking the
	        	// selected row again, so both buttons go back to disabled.
	        	Object value = termsTable.getValue();
	        	if (value != null){
	        		editButton.setEnabled(true);	
	        		deleteButton.setEnabled(true);
	        	}
	        	else {
		    		editButton.setEnabled(false);	
		    		deleteButton.setEnabled(false);
	        	}
	        }
	    });
		
		//Formulario para añadir un nuevo plazo
		newTermWindow = new NewTermWindow();
		newTermWindow.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_CAPTION"));
		
		//Formulario para editar la información de un plazo
		editTermWindow = new EditTermWindow();
		editTermWindow.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_EDITTERMWINDOW_CAPTION"));
		
		//Formulario para borrar un plazo
		deleteTermWindow = new DeleteTermWindow();
		deleteTermWindow.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_DELETETERMWINDOW_CAPTION"));
		
		//Formulario para importar plazos
		try {
			importTermWindow = new ImportTermWindow();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		}
		importTermWindow.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_IMPORTTERMWINDOW_CAPTION"));
		
		newButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				// getParent is null only while the window is not shown, so a second click while it
				// is open does not add it twice.
				if (newTermWindow.getParent() == null)
					getWindow().addWindow(newTermWindow);
			}
		});
		
		editButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event){
				Date start = null;
				Date end = null;
				// The table item id is used as the term id, so selecting the row with item id 7
				// builds Term(7, name, comment, start, end).
				Integer idItem = (Integer)termsTable.getValue();
				Item item = termsTable.getItem(idItem);
				Integer idTerm = (Integer)termsTable.getValue();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String name = (String)item.getItemProperty("name").getValue();
				String comment = (String)item.getItemProperty("comment").getValue();
				try {
					// Cells such as "yyyy-MM-dd" text parse to midnight of that day in the JVM's
					// default time zone.
					start = sdf.parse((String)item.getItemProperty("start").getValue());
					end = sdf.parse((String)item.getItemProperty("end").getValue());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Term term = new Term(idTerm, name, comment, start, end);
				// setTerm loads the row into the form fields, and only then is the window shown.
				editTermWindow.setTerm(term);
				getWindow().addWindow(editTermWindow);
			}
		});
		
		deleteButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event){
				Date start = null;
				Date end = null;
				Integer idItem = (Integer)termsTable.getValue();
				Item item = termsTable.getItem(idItem);
				// Delete builds the same full Term as edit, but the delete window reads only its
				// id and name.
				Integer idTerm = (Integer)termsTable.getValue();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String name = (String)item.getItemProperty("name").getValue();
				String comment = (String)item.getItemProperty("comment").getValue();
				try {
					start = sdf.parse((String)item.getItemProperty("start").getValue());
					end = sdf.parse((String)item.getItemProperty("end").getValue());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Term term = new Term(idTerm, name, comment, start, end);
				deleteTermWindow.setTerm(term);
				getWindow().addWindow(deleteTermWindow);
			}
		});
		
		importButton.addListener(new Button.ClickListener(){
			public void buttonClick(Button.ClickEvent event){
				getWindow().addWindow(importTermWindow);
			}
		});	
		
		refreshTerms();
	}
	
	/**
	 * Permite actualizar la lista de términos
	 */
	public void refreshTerms(){
		AttendancemanagerApplication.storage.refreshTable(AttendancemanagerApplication.storage.getTerms(), termsTable);
	}
	
	
	//---------------------------------------------NEW TERM WINDOW---------------------------------------------------//
	
	/**
	 * public class TermInfo: Declara una clase pública para obtener información del formulario de plazos
	 */
	public class TermInfo {
		/**
		 * BeanItem exposes each getter and setter pair as a property. The Form creates a TextField
		 * for each String and a DateField for each Date, which the casts in the window
		 * constructors depend on.
		 */
		public String name = "";
		public String comment = "";
		public Date start = null;
		public Date end = null;
		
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
		public Date getStart() {
			return start;
		}
		public void setStart(Date start) {
			this.start = start;
		}
		public Date getEnd() {
			return end;
		}
		public void setEnd(Date end) {
			this.end = end;
		}
	}
	
	
	/**
	 * Declara una Ventana para insertar un nuevo plazo.
	 */
	@SuppressWarnings("serial")
	private class NewTermWindow extends Window {
	
		private final Form termForm = new Form();
		private final TermInfo termInfo;
		
		
		public NewTermWindow() {
			
			// Inicializa el objeto donde se volcará el contenido del formulario
			termInfo = new TermInfo();
			
			// Construimos el formulario
			termForm.setValidationVisible(true);
			// The bean only gives the form its fields. The OK handler reads values straight from
			// the fields, not from termInfo.
			BeanItem<TermInfo> termBean = new BeanItem<TermInfo>(termInfo);
			termForm.setItemDataSource(termBean,
					Arrays.asList(new String[] { "name","comment","start","end"}));
			// The ids passed to setItemDataSource fix which fields exist and their order, so
			// getField can only look up these four names.
			TextField tf = (TextField) termForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_NAMEREQUIREDERROR"));
			// The length limit is 1 to 45 characters, and null is not accepted. The message repeats
			// the same maximum.
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR") + Constants.SHORT_VARCHAR_LENGTH + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.SHORT_VARCHAR_LENGTH, false));
			tf = (TextField) termForm.getField("comment");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
			// The comment gets the same bounds and the same null rule as the name, but without
			// setRequired.
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTTOOLONGERROR") + Constants.SHORT_VARCHAR_LENGTH + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.SHORT_VARCHAR_LENGTH, false));
			DateField pd = (DateField) termForm.getField("start");
			pd.setRequired(true);
			// Immediate date fields send each change at once, so validation state is current when
			// OK is clicked.
			pd.setImmediate(true);
			pd.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_STARTREQUIREDERROR"));
			pd.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"));
			pd = (DateField) termForm.getField("end");
			pd.setRequired(true);
			pd.setImmediate(true);
			pd.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_ENDREQUIREDERROR"));
			pd.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"));
			termForm.setImmediate(true);
			
			
			// OK button to save the form data
			
			// Ok , borramos todos los datos de la ventana y la ocultamos.
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Check the validity
					if (!termForm.isValid())
						return;
					
					// Guardamos el plazo y mostramos una notificación
					Term term = new Term(0, (String)termForm.getField("name").getValue(), (String)termForm.getField("comment").getValue(),(Date)termForm.getField("start").getValue(),(Date)termForm.getField("end").getValue());
					// The term is sent with id 0. addTerm returns the id it was stored under, and
					// that id is used to select the new row below.
					Integer idnewTerm = AttendancemanagerApplication.storage.addTerm(term);
					// getParent is the window this subwindow was added to, so the notification
					// shows there and stays after close.
					getParent().getWindow().showNotification(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"), AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TOOLTIP_TERMADDED") + " " + (String)termForm.getField("name").getValue(), Window.Notification.TYPE_TRAY_NOTIFICATION);
					// Fields are reset before refreshing and closing, so the next opening starts
					// empty.
					setValuesEmpty();
					refreshTerms();
					// The new row exists only after refreshTerms. Selecting it fires the table's
					// value change listener, which enables edit and delete.
					termsTable.setValue(idnewTerm);
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Cancel also clears the fields, so half-typed input does not show on the next
					// opening.
					setValuesEmpty();
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));
			
			
			HorizontalLayout hl = new HorizontalLayout();
			// The OK and Cancel buttons sit in the form footer, below the generated fields.
			termForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			
			addComponent(termForm);
			
			VerticalLayout layout1 = (VerticalLayout)getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			// With undefined size, the window shrinks to fit its content.
			layout1.setSizeUndefined();
			
			// Modal, so the rest of the UI cannot be used until the window closes.
			setModal(true);
			setResizable(false);
		}
		
		private void setValuesEmpty(){
			termForm.getField("name").setValue("");
			termForm.getField("comment").setValue("");
			// Dates reset to the current moment rather than null, so the required date fields
			// start filled.
			termForm.getField("start").setValue(new Date());
			termForm.getField("end").setValue(new Date());
		}
	}
	
	
	
	//---------------------------------------------EDIT TERM WINDOW---------------------------------------------------//
	
	
	/**
	 * Declara una Ventana para editar los datos de un plazo.
	 */
	@SuppressWarnings("serial")
	private class EditTermWindow extends Window {
	
		private final Form termForm = new Form();
		private final TermInfo termInfo;
		/**
		 * Set by setTerm before each opening. The form has no id field, so this is the only source
		 * of the id used for the update.
		 */
		private Term term;
		public EditTermWindow() {
			
			// Inicializa el objeto donde se volcará el contenido del formulario
			termInfo = new TermInfo();
			
			// Construimos el formulario
			termForm.setValidationVisible(true);
			BeanItem<TermInfo> termBean = new BeanItem<TermInfo>(termInfo);
			termForm.setItemDataSource(termBean,
					Arrays.asList(new String[] { "name", "comment", "start", "end" }));
			TextField tf = (TextField) termForm.getField("name");
			tf.setRequired(true);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"));
			tf.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_NAMEREQUIREDERROR"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_NAMETOOLONGERROR") + Constants.SHORT_VARCHAR_LENGTH + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.SHORT_VARCHAR_LENGTH, false));
			tf = (TextField) termForm.getField("comment");
			tf.setRequired(false);
			tf.setCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_COMMENT"));
			tf.addValidator(new StringLengthValidator(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_COMMENTTOOLONGERROR") + Constants.SHORT_VARCHAR_LENGTH + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_NEWGROUPWINDOW_CHARS"), 1, Constants.SHORT_VARCHAR_LENGTH, false));
			DateField pd = (DateField) termForm.getField("start");
			pd.setRequired(true);
			pd.setImmediate(true);
			pd.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_STARTREQUIREDERROR"));
			pd.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"));
			pd = (DateField) termForm.getField("end");
			pd.setRequired(true);
			pd.setImmediate(true);
			pd.setRequiredError(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_NEWTERMWINDOW_ENDREQUIREDERROR"));
			pd.setCaption(AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"));
			termForm.setImmediate(true);
			
			
			// OK button to save the form data
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// Check the validity
					if (!termForm.isValid())
						return;
					
					// Guardamos los cambios y mostramos una notificación
					Term editedterm = new Term(Integer.valueOf(term.getID()), (String)termForm.getField("name").getValue(), (String)termForm.getField("comment").getValue(),(Date)termForm.getField("start").getValue(),(Date)termForm.getField("end").getValue());
					AttendancemanagerApplication.storage.updateTerm(editedterm);
					getParent().getWindow().showNotification(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"), AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TOOLTIP_TERMEDITED") + " " + (String)termForm.getField("name").getValue(), Window.Notification.TYPE_TRAY_NOTIFICATION);
					// Clearing before close keeps this term's values from showing if the window
					// opens by some path other than setTerm.
					setValuesEmpty();
					refreshTerms();
					// Reselecting the edited row after the refresh keeps edit and delete enabled
					// for it.
					termsTable.setValue(editedterm.getID());
					close();
				}
			});
			okButton.setIcon(new ThemeResource("img/12-em-check.png"));
			

			Button cancelButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONCANCEL_CAPTION"));
			cancelButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					setValuesEmpty();
					close();
				}
			});
			cancelButton.setIcon(new ThemeResource("img/12-em-cross.png"));
			
			
			HorizontalLayout hl = new HorizontalLayout();
			termForm.getFooter().addComponent(hl);
			hl.setSpacing(true);
			hl.addComponent(okButton);
			hl.addComponent(cancelButton);
			
			addComponent(termForm);
			
			VerticalLayout layout1 = (VerticalLayout)getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			layout1.setSizeUndefined();
			
			setModal(true);
			setResizable(false);
		}
		
		private void setValuesEmpty(){
			termForm.getField("name").setValue("");
			termForm.getField("comment").setValue("");
			termForm.getField("start").setValue(new Date());
			termForm.getField("end").setValue(new Date());
		}
		
		/**
		 * Must be called before the window is added. A null start or end from a failed parse
		 * leaves that date field empty, and the required check then stops OK.
		 */
		public void setTerm(Term term){
			this.term = term;
			termForm.getField("name").setValue(term.getName());
			// Term keeps an empty comment as null; the field gets "" back, which the OK handler's
			// Term constructor needs.
			termForm.getField("comment").setValue(term.getComment() == null ? "" : term.getComment());
			termForm.getField("start").setValue(term.getStart());
			termForm.getField("end").setValue(term.getEnd());
		}
	}
	
	
	//---------------------------------------------DELETE TERM WINDOW---------------------------------------------------//
	
	
	
	/**
	 * Declara una Ventana para borrar un plazo.
	 */
	@SuppressWarnings("serial")
	private class DeleteTermWindow extends Window {
		
		/**
		 * Set by setTerm before each opening. The OK handler uses its id to delete and its name
		 * for the notification.
		 */
		private Term term;
		private Label messageLabel;
		
		public DeleteTermWindow() {
			Embedded warningEmbedded = new Embedded(null, new ThemeResource("img/Warning_icon.png"));
			messageLabel = new Label();
			String messageString = AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_DELETEWINDOW_MESSAGE");
			messageLabel.setValue(messageString);
			// XHTML mode renders any markup in the localized message rather than showing it as
			// text.
			messageLabel.setContentMode(Label.CONTENT_XHTML);
			
			HorizontalLayout warningLayout = new HorizontalLayout();
			warningLayout.setSpacing(true);
			warningLayout.addComponent(warningEmbedded);
			warningLayout.addComponent(messageLabel);
			warningLayout.setSizeFull();
			
			Button okButton = new Button(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_BUTTONOK_CAPTION"));
			okButton.addListener(new Button.ClickListener() {
				public void buttonClick(Button.ClickEvent event) {
					// The name for the notification comes from the stored Term because the row is
					// removed from storage by this call.
					AttendancemanagerApplication.storage.deleteTerm(term.getID());
					getParent().getWindow().showNotification(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_TOOLTIP_MESSAGE"), AttendancemanagerApplication.locale.getString("TERMMANAGERLAYOUT_TOOLTIP_TERMDELETED") + " " + term.getName(), Window.Notification.TYPE_TRAY_NOTIFICATION);
					// No row is reselected after the refresh, because the deleted row no longer
					// exists.
					refreshTerms();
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
			
			VerticalLayout layout1 = (VerticalLayout)getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			layout1.setSizeUndefined();
			
			setModal(true);
			setResizable(false);
		}
		
		public void setTerm(Term term){
			this.term = term;
		}
	}
	
	
	//---------------------------------------------IMPORT TERMS WINDOW---------------------------------------------------//
	
	/**
	 * Declara una Ventana para importar plazos a partir de un archivo CSV.
	 */
	@SuppressWarnings("serial")
	private class ImportTermWindow extends Window implements Upload.SucceededListener, Upload.FailedListener {
		/**
		 * Looks up a public Term constructor taking four Strings, matching the name, comment,
		 * start and end columns in the alert table. A field initializer that can throw checked
		 * exceptions forces every constructor to declare them, which is why ImportTermWindow's
		 * constructor throws.
		 */
		private CSVUploader csvuploader = new CSVUploader(Term.class.getConstructor(
				new Class[] { String.class, String.class, String.class, String.class }),
				Term.getBasicProperties());
	    
		private Upload upload;


		public ImportTermWindow() throws SecurityException, NoSuchMethodException {
			
			// csvuploader is the Upload receiver, so it gets the uploaded file bytes.
			upload = new Upload(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOAD_CAPTION"), csvuploader);
			Date d = new Date();
			// Both values format the same instant with the application's df format, so the sample
			// row shows one date under both start and end.
			String fecha = AttendancemanagerApplication.df.format(d);
			String fecha2 = AttendancemanagerApplication.df.format(d);
			// HTML hint showing the expected header and one sample record; it is passed to
			// csvuploader with setAlert.
			String alert = "<p><br/>Asegúrese de que la estructura de los registros del CSV sea la siguiente:</p>" +
							"<table border=\"1\" align=\"center\">" +
								"<tr><th> name</th><th> comment</th><th> start</th><th> end</th></tr>" +
								"<tr><th> \"term1\"</th><th> \"term1\"</th><th> \""+ fecha + "\"</th><th> \"" + fecha2 + "\"</th>"+ "</tr>" +
							"</table>";
			csvuploader.setAlert(alert);
			
			addComponent(upload);
			upload.setButtonCaption(AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADBUTTON_CAPTION"));
			// csvuploader is registered as a listener too, on top of being the receiver.
			upload.addListener(csvuploader);
			// The casts choose which addListener overload to call; without them, passing this
			// would be ambiguous, since the class implements both interfaces.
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
			
			VerticalLayout layout1 = (VerticalLayout)getContent();
			layout1.setSpacing(true);
			layout1.setMargin(true);
			layout1.setSizeUndefined();
			
			setModal(true);
			setResizable(false);

		}
		
		@Override
		public void uploadSucceeded(Upload.SucceededEvent event) {
			// Refreshing first lets the imported rows show as soon as the window closes.
			refreshTerms();
			close();
			System.out.println("Plazos cargados !!!");
			// One message holds both totals: records read by csvuploader that succeeded and that
			// failed, each with its own localized suffix.
			String finishMessage =  AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE") + " " + csvuploader.successfulRecordsCounter + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSOK_MESSAGE") + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESS_TAGMESSAGE") + " " + csvuploader.failedRecordsCounter + " " + AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADSUCCESSNOK_MESSAGE");
			Label finishLabel = csvuploader.getLabelFromString(finishMessage);
			// The notification goes to this session's main window because this subwindow has just
			// been closed.
			app.getMainWindow().showNotification("CARGA FINALIZADA", (String)finishLabel.getValue(), Window.Notification.TYPE_TRAY_NOTIFICATION);
		}

		@Override
		public void uploadFailed(Upload.FailedEvent event) {
			System.out.println("Ohhhh, no he podido insertar los plazos !!!");
			String errorMessage =  AttendancemanagerApplication.locale.getString("GROUPMANAGERLAYOUT_UPLOADFAILED_ERRORSTRING");
			Label errorLabel = csvuploader.getLabelFromString(errorMessage);
			// After a failed upload, the window stays open so the user can try another file or
			// cancel.
			app.getMainWindow().showNotification("ERROR", (String)errorLabel.getValue(), Window.Notification.TYPE_ERROR_MESSAGE);
		}
		
	}
}
