package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CreatePDF;
import org.talrenex.attendancemanager.core.DownloadResource;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Mailer;
import org.talrenex.attendancemanager.core.Term;

/**
 * Reports screen where the user picks a report, a group and either a term or a date range, then
 * opens the generated PDF, mails it, or both.
 */
@SuppressWarnings("serial")
@Deprecated
public class ReportsLayout extends VerticalLayout {

	private AttendancemanagerApplication app;
	
	private ResourceBundle rb = AttendancemanagerApplication.locale;
	
	private PopupDateField startDate;
    private PopupDateField endDate;
    
    private ComboBox reportComboBox;
    private ComboBox groupsComboBox;
    private ComboBox termsComboBox;
    
    private CheckBox bydateCheckBox;
    private CheckBox sendmailCheckBox;
    private CheckBox sendmailtoothersCheckBox;
    private CheckBox downloadCheckBox;
    
    private TextField othersTextField;
    
    private Button executeButton;
    private Button addButton;
    
    private DownloadResource dr;
    private CreatePDF pdf;
    private Mailer mailer;
    
    /**
     * Inicializa el area de informes
     */
    private void initLayout() {

    	startDate = new PopupDateField(rb.getString("REPORTSLAYOUT_STARTDATE_CAPTION"));
    	startDate.setValue(new Date());
    	startDate.setResolution(PopupDateField.RESOLUTION_DAY);
    	startDate.setImmediate(true);
    	// The dates start disabled because the default mode takes its range from the selected
    	// term. The bydate check box or the weekly report enables them.
    	startDate.setEnabled(false);
        
        endDate = new PopupDateField(rb.getString("REPORTSLAYOUT_ENDDATE_CAPTION"));
        endDate.setValue(new Date());
        endDate.setResolution(PopupDateField.RESOLUTION_DAY);
        endDate.setImmediate(true);
        endDate.setEnabled(false);

        bydateCheckBox = new CheckBox(rb.getString("REPORTSLAYOUT_BYDATECHECKBOX_CAPTION"));
        bydateCheckBox.setImmediate(true);
       	
        sendmailtoothersCheckBox = new CheckBox(rb.getString("REPORTSLAYOUT_SENDMAILTOOTHERSCHECKBOX_CAPTION"));
        sendmailtoothersCheckBox.setImmediate(true);

        sendmailCheckBox = new CheckBox(rb.getString("REPORTSLAYOUT_SENDMAILCHECKBOX_CAPTION"));
        sendmailCheckBox.setImmediate(true);
        
        downloadCheckBox = new CheckBox(rb.getString("REPORTSLAYOUT_OPENORDOWNLOADCHECKBOX_CAPTION"));
        downloadCheckBox.setImmediate(true);
        // Checked by default, so Execute opens the PDF unless the user unticks it.
        downloadCheckBox.setValue(true);
        
        othersTextField= new TextField("");
        // Stays disabled until sendmailtoothersCheckBox is checked, through its value change
        // listener.
        othersTextField.setEnabled(false);

        executeButton = new Button(rb.getString("REPORTSLAYOUT_EXECUTEBUTTON_CAPTION"));
        executeButton.setIcon(new ThemeResource("img/lightning.png"));
        								
        addButton = new Button(rb.getString("REPORTSLAYOUT_ADDBUTTON_CAPTION"));

        //inicializamos combo de grupos
        groupsComboBox = new ComboBox(rb.getString("REPORTSLAYOUT_GROUPCOMBOBOX_CAPTION"));
        // With null selection disallowed, a combo that has been given a value cannot be cleared by
        // the user.
        groupsComboBox.setNullSelectionAllowed(false);
        groupsComboBox.setImmediate(true);
        groupsComboBox.setRequired(false);
        groupsComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
        groupsComboBox.setReadThrough(true);
        groupsComboBox.setWidth("100%");
        
        //inicializamos el combo de informes
        reportComboBox = new ComboBox(rb.getString("REPORTSLAYOUT_REPORTCOMBOBOX_CAPTION"));
        reportComboBox.setNullSelectionAllowed(false);
        reportComboBox.setImmediate(true);
        reportComboBox.setRequired(false);
        reportComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
        reportComboBox.setReadThrough(true);
        reportComboBox.setWidth("100%");

        //inicializamos combo de trimestres
        termsComboBox = new ComboBox(rb.getString("REPORTSLAYOUT_TERMCOMBOBOX_CAPTION"));
        termsComboBox.setNullSelectionAllowed(false);
        termsComboBox.setImmediate(true);
        termsComboBox.setRequired(false);
        termsComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
        termsComboBox.setReadThrough(true);
        termsComboBox.setWidth("100%");
        
        VerticalLayout datesLayout = new VerticalLayout();
        datesLayout.addComponent(startDate);
        datesLayout.addComponent(endDate);

        VerticalLayout termsdatesLayout = new VerticalLayout();
        termsdatesLayout.setSpacing(true);
        termsdatesLayout.addComponent(termsComboBox);
        termsdatesLayout.addComponent(datesLayout);
        
        HorizontalLayout combosLayout = new HorizontalLayout();
        combosLayout.setSpacing(true);
        combosLayout.addComponent(reportComboBox);
        combosLayout.addComponent(groupsComboBox);
        combosLayout.addComponent(termsdatesLayout);
        combosLayout.addComponent(bydateCheckBox);
        combosLayout.setComponentAlignment(bydateCheckBox, Alignment.MIDDLE_CENTER);
        
        HorizontalLayout mailersLayout = new HorizontalLayout();
        mailersLayout.setSpacing(true);
        mailersLayout.addComponent(sendmailtoothersCheckBox);
        mailersLayout.addComponent(othersTextField);
        mailersLayout.addComponent(executeButton);
        mailersLayout.setComponentAlignment(sendmailtoothersCheckBox, Alignment.MIDDLE_LEFT);

        Panel panelcontents = new Panel(rb.getString("REPORTSLAYOUT_PANELCONTENTS_CAPTION"));       
        panelcontents.setSizeFull();
        panelcontents.addComponent(combosLayout);
        panelcontents.addComponent(downloadCheckBox);
        panelcontents.addComponent(sendmailCheckBox);
        panelcontents.addComponent(mailersLayout);

        addComponent(panelcontents);
        
        // A Panel's default content is a VerticalLayout, and the cast depends on that. Spacing is
        // set here because the components were added to that layout.
        VerticalLayout contentLayout = (VerticalLayout) panelcontents.getContent();
        contentLayout.setSpacing(true);

        setSizeFull(); 
        
    }

	public void attach() {
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (app != null)
			return;
		// getApplication only returns the application once the component is attached, which is why
		// all setup happens here and not in a constructor.
		app = (AttendancemanagerApplication) getApplication();
		pdf = new CreatePDF();
        mailer = new Mailer();
		
        // The combos are created in initLayout, so they must exist before the load methods fill
        // them. loadGroups reads app.user, so it must also follow the assignment of app.
        initLayout();

        loadGroups();

        loadTerms();
        
        loadReports();

        addButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				new TextField();
			}
        });
        
        // Evento para botón de ejecución
        executeButton.addListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) { 

				// These locals are reset on every click, so recipients chosen on an earlier click
				// never carry over.
				boolean sendMail = false; 

				DateFormat df = AttendancemanagerApplication.df;

				String other = null;
				String emailMe = null;
				ByteArrayOutputStream byteArrayOutputStreamPDF;
				
				// The cases 0, 1 and 2 are the item ids that loadReports puts in reportComboBox,
				// so adding a report means adding both an item there and a case here.
				switch (getSelectedReport()){
				  	case 0: // INFORME POR GRUPO
						try {		
				
							// The PDF is built once per click, and the same bytes are used both to
							// open the report and as the mail attachment. If generation throws,
							// the catch skips opening and mailing alike.
							byteArrayOutputStreamPDF = pdf.createReport1(getSelectedGroup(), getSelectedStartDate(), getSelectedEndDate());
							
							// si genera un Informe para abrir
							if (isForOpenReport()) 
							{	
								System.out.println("Abriendo documento... "+ df.format((new Date())));
								
								// creamos un nuevo objeto con el flujo de salida del pdf
									ByteArrayInputStream bi = new ByteArrayInputStream(byteArrayOutputStreamPDF.toByteArray());
									
								// Whitespace in the formatted timestamp becomes underscores so the
								// file name has no spaces. A date part and a time part separated
								// by a space are joined by "_".
								dr = new DownloadResource(bi, 
											getApplication(), 
											"Informe_"+ df.format((new Date())).replaceAll("\\s", "_")
											+".pdf", "application/pdf");
									
								//Abrimos el informe
									getWindow().open(dr);
							}
							
							// Si genera el informe para ser enviado a otros correos electronicos
							if (isForSendToOthersReport()) {
								sendMail=true;
								other = othersTextField.getValue().toString();
							}
							
							// si es marcado para enviar a su dirección de email
							if (isForSendMeReport()) {
								sendMail=true;
								// The address comes from the logged-in user, not from any field on
								// this screen.
								emailMe = app.user.getEmail();
							}
							
							// si tiene selecionado un envio por correo electronico
							if (sendMail) {
								
								// Recipient order is the other address first, then the user's own.
								// A value that stayed null is left out of the array.
								if (emailMe!=null && other!=null )
								{
									String [] to = {other, emailMe};
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (emailMe!=null) {
									String [] to = {emailMe };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (other!=null) {
									String [] to = {other };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								}

								// añade el asunto
								mailer.setSubject("Informe por grupos del "+getSelectedStartDate()+" a "+getSelectedEndDate());
								// añade el cuerpo del texto o percepción
								mailer.setBodyText("Informe del grupo "+ getSelectedGroup()+" el día "+ getSelectedStartDate()+" al día "+getSelectedEndDate());
								
								// añade el adjunto
								mailer.addMailAttachment(byteArrayOutputStreamPDF.toByteArray(), "application/pdf", "Informe_"+ df.format((new Date()))+".pdf");

								// Envia el mensaje
								mailer.sendMail();
							}
							
						} catch (Exception e) {
							// Errors from generating, opening or mailing are printed and shown
							// to the user. A mailing error happens after the PDF has already been
							// opened.
							e.printStackTrace();
							getWindow().showNotification(rb.getString("REPORTSLAYOUT_ERROR_MESSAGE"), Window.Notification.TYPE_ERROR_MESSAGE);
				    	}
				    	break;
				  	case 1:	// INFORME POR ASIGNATURA
						try {		
				
							// Same arguments as case 0. Only the generator and the subject text
							// differ.
							byteArrayOutputStreamPDF = pdf.createReport2(getSelectedGroup(), getSelectedStartDate(), getSelectedEndDate());
							
							// si genera un Informe para abrir
							if (isForOpenReport()) 
							{	
								System.out.println("Abriendo documento...");
								
								// creamos un nuevo objeto con el flujo de salida del pdf
									ByteArrayInputStream bi = new ByteArrayInputStream(byteArrayOutputStreamPDF.toByteArray());
									
								dr = new DownloadResource(bi, 
											getApplication(), 
											"Informe_"+ df.format((new Date()))+".pdf", "application/pdf");
									
								//Abrimos el informe
									getWindow().open(dr);
							}
							
							// Si genera el informe para ser enviado a otros correos electronicos
							if (isForSendToOthersReport()) {
								sendMail=true;
								other = othersTextField.getValue().toString();
							}
							
							// si es marcado para enviar a su dirección de email
							if (isForSendMeReport()) {
								sendMail=true;
								emailMe = app.user.getEmail();
							}
							
							// si tiene selecionado un envio por correo electronico
							if (sendMail) {
								
								if (emailMe!=null && other!=null )
								{
									String [] to = {other, emailMe};
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (emailMe!=null) {
									String [] to = {emailMe };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (other!=null) {
									String [] to = {other };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								}

								// añade el asunto
								mailer.setSubject("Informe por asignatura del "+getSelectedStartDate()+" a "+getSelectedEndDate());
								// añade el cuerpo del texto o percepción
								mailer.setBodyText("Informe del grupo "+ getSelectedGroup()+" el día "+ getSelectedStartDate()+" al día "+getSelectedEndDate());
								
								// añade el adjunto
								mailer.addMailAttachment(byteArrayOutputStreamPDF.toByteArray(), "application/pdf", "Informe_"+ df.format((new Date()))+".pdf");

								// Envia el mensaje
								mailer.sendMail();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							getWindow().showNotification(rb.getString("REPORTSLAYOUT_ERROR_MESSAGE"), Window.Notification.TYPE_ERROR_MESSAGE);
				    	}
				    	break;
				  	case 2: // INFORME SEMANAL
						try {		
				
							// Same arguments as case 0. The weekly generator gets the range from
							// the term or from the date fields, as bydateCheckBox decides.
							byteArrayOutputStreamPDF = pdf.createReport3(getSelectedGroup(), getSelectedStartDate(), getSelectedEndDate());
							
							// si genera un Informe para abrir
							if (isForOpenReport()) 
							{	
								System.out.println("Abriendo documento...");
								
								// creamos un nuevo objeto con el flujo de salida del pdf
									ByteArrayInputStream bi = new ByteArrayInputStream(byteArrayOutputStreamPDF.toByteArray());
									
								dr = new DownloadResource(bi, 
											getApplication(), 
											"Informe_"+ df.format((new Date()))+".pdf", "application/pdf");
									
								//Abrimos el informe
									getWindow().open(dr);
							}
							
							// Si genera el informe para ser enviado a otros correos electronicos
							if (isForSendToOthersReport()) {
								sendMail=true;
								other = othersTextField.getValue().toString();
							}
							
							// si es marcado para enviar a su dirección de email
							if (isForSendMeReport()) {
								sendMail=true;
								emailMe = app.user.getEmail();
							}
							
							// si tiene selecionado un envio por correo electronico
							if (sendMail) {
								
								if (emailMe!=null && other!=null )
								{
									String [] to = {other, emailMe};
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (emailMe!=null) {
									String [] to = {emailMe };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								} else if (other!=null) {
									String [] to = {other };
									// agrega el array de correos electronicos
									mailer.setTo(to);
								}

								// añade el asunto
								mailer.setSubject("Informe semanal del "+getSelectedStartDate()+" a "+getSelectedEndDate());
								// añade el cuerpo del texto o percepción
								mailer.setBodyText("Informe semanal del grupo "+ getSelectedGroup()+" el día "+ getSelectedStartDate()+" al día "+getSelectedEndDate());
								
								// añade el adjunto
								mailer.addMailAttachment(byteArrayOutputStreamPDF.toByteArray(), "application/pdf", "Informe"+ df.format((new Date()))+".pdf");

								// Envia el mensaje
								mailer.sendMail();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
							getWindow().showNotification(rb.getString("REPORTSLAYOUT_ERROR_MESSAGE"), Window.Notification.TYPE_ERROR_MESSAGE);
				    	}
				    	break;
		    	
				}
				
			}

        });
        
        // si se selecciona o se deselecciona el bydate 		
        bydateCheckBox.addListener(new Property.ValueChangeListener() {

			// While bydate is checked, the term combo is disabled and the date fields are enabled,
			// and the reverse when it is unchecked.
			public void valueChange(Property.ValueChangeEvent event) {
				// termsComboBox se deshabilita mientras se marca bydateCheckBox
				termsComboBox.setEnabled(!bydateCheckBox.booleanValue());
				startDate.setEnabled(bydateCheckBox.booleanValue());
				endDate.setEnabled(bydateCheckBox.booleanValue());
			}
        });
        
        // si se selecciona o se deselecciona sendmailtoothersCheckBox
        sendmailtoothersCheckBox.addListener(new Property.ValueChangeListener() {

			public void valueChange(Property.ValueChangeEvent event) {
				othersTextField.setEnabled(sendmailtoothersCheckBox.booleanValue());
			}
        });

        // Captura el valor del combo de reportComboBox para eliminar o no la selección del trimestre, habilitando las fechas
        reportComboBox.addListener(new Property.ValueChangeListener() {
        	
			public void valueChange(Property.ValueChangeEvent event) {
				// Item id 2 is the weekly report, the same id as case 2 of the execute switch.
				// This listener is registered after loadReports has set the value to 0, so that
				// first selection does not fire it, and the starting enabled states come from
				// initLayout.
				if ((Integer) reportComboBox.getValue()==2)
				{	// es el informe semanal
					bydateCheckBox.setValue(true);
					startDate.setEnabled(true);
					endDate.setEnabled(true);
					// deshabilita el combo de trimestres
					termsComboBox.setEnabled(false);
				} else 
				{
					// los otros dos informes demandan trimestres
					bydateCheckBox.setValue(false);
					termsComboBox.setEnabled(true);
					startDate.setEnabled(false);
					endDate.setEnabled(false);
				}
			}
        });

	}
	
	/**
	 * Metodo que retorna el correo electronico de otra persona distinta al profesorado,
	 * o null si el check de "enviar a otros" no está marcado
	 * @return String
	 */
	private String getEmailOthers() {
		
		// Returns null whenever the "send to others" box is unchecked, whatever the text field
		// holds.
		if (isForSendToOthersReport()) {
			return (String) othersTextField.getValue();
		}
		return null;
	}
	/**
	 * Metodo que verifica si el check de "enviar a otros" está marcado
	 * @return Boolean
	 */

	private Boolean isForSendToOthersReport() {
		return sendmailtoothersCheckBox.booleanValue();
	}
	
	/**
	 * Metodo que verifica si el check de "enviar a si mismo" está marcado
	 * @return Boolean
	 */
	private Boolean isForSendMeReport() {
		return sendmailCheckBox.booleanValue();
	}
	
	/**
	 * Metodo que verifica si el check de "Abrir el documento" está marcado
	 * @return Boolean
	 */
	private Boolean isForOpenReport() {
		return downloadCheckBox.booleanValue();
	}
	
	/**
	 * Metodo que retorna el grupo seleccionado en groupsComboBox
	 * @return Integer
	 */
	private Integer getSelectedGroup() {
		// The value is a group ID key from loadGroups, or null when storage returned no groups.
		return (Integer) groupsComboBox.getValue();
	}

	/**
	 * Metodo que retorna la fecha de inicio del event combo o del evento del cuadro de selección de fecha inicial.
	 * @return Date
	 */
	private Date getSelectedStartDate() {
		//bydatecheckbox seleccionado, usamos startDate
		if (bydateCheckBox.booleanValue())
		{
			// The date source depends only on bydateCheckBox, which the report combo listener sets
			// together with the fields it enables.
			return (Date)startDate.getValue();
		} else 
		{
			//bydateCheckBox no seleccionado, obtiene el dato de start del termsComboBox
			return (Date) termsComboBox.getContainerDataSource().getContainerProperty(termsComboBox.getValue(), "start").getValue();
		}
	}
	
	/**
	 * Metodo que retorna la fecha final del event combo o del cuadro de selección de fecha final
	 * @return Date
	 */
	private Date getSelectedEndDate() {
		//bydatecheckbox seleccionado, usamos endDate
		if (bydateCheckBox.booleanValue())
		{
			return (Date) endDate.getValue();
		} else 
		{
			//bydateCheckBox no seleccionado, obtiene el dato de end del termsComboBox
			termsComboBox.setEnabled(!bydateCheckBox.booleanValue());
			// Reads the "end" date stored with the selected term item. The property name must
			// match the one added in loadTerms.
			return (Date) termsComboBox.getContainerDataSource().getContainerProperty(termsComboBox.getValue(), "end").getValue();
		}
	}
	
	/**
	 * Metodo que retorna el term seleccionado, o null si el checkbox bydate está marcado
	 * @return Integer
	 */
	private Integer getSelectedTerm() {
		//bydatecheckbox no seleccionado
		if (!bydateCheckBox.booleanValue())
		{
			return (Integer)termsComboBox.getValue();
		} else 
		{
			// In date mode no term applies, even if the combo still shows one.
			return null;
		}
	}
	
	/**
	 * Metodo que retorna el report seleccionado, o null si no existe
	 * @return Integer
	 */
	private Integer getSelectedReport() {
		return (Integer) reportComboBox.getValue();
	}
	
	/**
	 * Carga los informes en el combo correspondiente
	 */
	private void loadReports() {
		
	     IndexedContainer ic = new IndexedContainer();
	     
	     ic.addContainerProperty("namereport", String.class, null);
	     
	     // Ids 0, 1 and 2 are read back by getSelectedReport and by the execute switch. Insertion
	     // order is also the order shown in the combo.
	     Item itemReport = ic.addItem(0);
	     itemReport.getItemProperty("namereport").setValue(rb.getString("REPORTSLAYOUT_LOADREPORTS_REPORT1"));
	     
	     itemReport = ic.addItem(1);
	     itemReport.getItemProperty("namereport").setValue(rb.getString("REPORTSLAYOUT_LOADREPORTS_REPORT2"));
	     
	     itemReport = ic.addItem(2);
	     itemReport.getItemProperty("namereport").setValue(rb.getString("REPORTSLAYOUT_LOADREPORTS_REPORT3"));
	     
	     // insertamos el objeto en el combo
	     reportComboBox.setContainerDataSource(ic);
	     reportComboBox.setItemCaptionPropertyId("namereport");
	     // Report 0 is preselected, and null selection is disallowed, so the combo always holds a
	     // report.
	     reportComboBox.setValue(0);
	}
	
	/**
	 * Carga los grupos en el combo correspondientes
	 */
	private void loadGroups(){
        // Obtenemos todos los grupos
        Collection collection = AttendancemanagerApplication.storage.allGroups(app.user);
        IndexedContainer ic = new IndexedContainer();
        ic.addContainerProperty("namegroup", String.class, null);
	        
        //LANZAMOS  EL Iterator
        Iterator<Group> it = collection.iterator();
	        
        //cargamos valores en el objeto Group
        Group group;
	        
        Item itemGroup;
        
        //recorremos el iterator o collection con el cursor
        Integer firstItem = null;
        
        while(it.hasNext()) {
        	
        	group = it.next();

    		// The first group returned by storage is preselected. With an empty collection nothing
    		// is selected and getSelectedGroup returns null.
    		if (firstItem == null)
    		{
    			firstItem = group.getID();
    		}
	        	
        	// Group IDs must be unique, because IndexedContainer.addItem returns null for an id
        	// already present.
        	itemGroup = ic.addItem(group.getID());
        	itemGroup.getItemProperty("namegroup").setValue(group.getName());
           }
	    groupsComboBox.setContainerDataSource(ic);
	    groupsComboBox.setItemCaptionPropertyId("namegroup");
	    
	    if (firstItem != null)
	    {
	    	groupsComboBox.setValue(firstItem);
	    }

	}
	
	/**
	 * Carga los trimestres en el combo correspondiente
	 */
	private void loadTerms() {
		// Obtenemos todos los trimestres
        Collection collection = AttendancemanagerApplication.storage.allTerms();
        IndexedContainer ic = new IndexedContainer();
        ic.addContainerProperty("term", String.class, null);
        // Each term's start and end dates are stored in the item so getSelectedStartDate and
        // getSelectedEndDate can read them by property name.
        ic.addContainerProperty("start", Date.class, null);
        ic.addContainerProperty("end", Date.class, null);        
       
        
        //LANZAMOS  EL Iterator
        Iterator<Term> it = collection.iterator();
	        
        //cargamos valores en el objeto Term
        Term term;
	        
        Item itemTerm;
        
        //recorremos el iterator o collection con el cursor
        Integer firstItem = null;
        
        while(it.hasNext()) {
        	
        	term = it.next();
        	if (firstItem == null)
    		{
        		firstItem = term.getID();
        	}
	        	
        	// Term IDs must be unique for the same reason as group IDs, and they are the values
        	// getSelectedTerm returns.
        	itemTerm = ic.addItem(term.getID());
        	itemTerm.getItemProperty("term").setValue(term.getName());
        	itemTerm.getItemProperty("start").setValue(term.getStart());
        	itemTerm.getItemProperty("end").setValue(term.getEnd());
        	
           }
        
	    termsComboBox.setContainerDataSource(ic);
	    termsComboBox.setItemCaptionPropertyId("term");
	    if (firstItem != null)
	    {
	    	termsComboBox.setValue(firstItem);
	    }

	}
	
	/**
	 * Builds and sends the mail for the given report title, checking each address with mailer
	 * first. Only addresses that pass the check are put in the recipient list.
	 */
	private void sendMail(ByteArrayOutputStream byteArrayOutputStreamPDF, String report) 
	{
		boolean sendMail = false; 

		
		// Start as empty strings, not null, so isValidEmailAddress is always given a String even
		// when the matching option is unchecked.
		String other = "";
		String emailMe = "";
		
		// Si genera el informe para ser enviado a otros correos electronicos
		// debe tener una dirección que verificar con mailer
		if (isForSendToOthersReport()) {
			sendMail=true;
			other = othersTextField.getValue().toString();
		}
		
		// si es marcado para enviar a su dirección de email
		if (isForSendMeReport()) {
			sendMail=true;
			emailMe = app.user.getEmail();
		}
		
		// si tiene selecionado un envio por correo electronico
		if (sendMail) {
			
			// Set when at least one address passed the check, and a mail is sent only then.
			boolean sendIt = false; // si hay al menos un destinatario válido
			String unvalidAddress = "";
			
			// verificamos ambos mails son válidos
			if (mailer.isValidEmailAddress(emailMe) 
					&& mailer.isValidEmailAddress(other))
			{
				String [] to = {other, emailMe};
				// agrega el array de correos electronicos
				mailer.setTo(to);
				sendIt = true;
			} else if (!mailer.isValidEmailAddress(emailMe) 
					&& !mailer.isValidEmailAddress(other)){
				// Neither address is valid, so both are listed in the error notification and
				// nothing is sent.
				unvalidAddress = other + " " + emailMe;				
			} else if (mailer.isValidEmailAddress(emailMe) 
					&& !mailer.isValidEmailAddress(other)){
				String [] to = {emailMe };
				// agrega el array de correos electronicos
				mailer.setTo(to);
				// Only the user's own address is valid, so the mail goes there and the other
				// address is reported.
				unvalidAddress = other;
				sendIt = true;
			} else if (!mailer.isValidEmailAddress(emailMe) 
					&& mailer.isValidEmailAddress(other)){
				String [] to = {other };
				// agrega el array de correos electronicos
				mailer.setTo(to);
				// Only the other address is valid, so the mail goes there and the user's own
				// address is reported.
				unvalidAddress = emailMe;
				sendIt = true;
			}
			
			if (sendIt) {
				// añade el asunto
				mailer.setSubject(report);
				// añade el cuerpo del texto o percepción
				mailer.setBodyText("Generación de informes de Gestión de faltas de asistencia\n\t- "+report+" adjunto");
				
				// añade el adjunto
				mailer.addMailAttachment(byteArrayOutputStreamPDF.toByteArray(), "application/pdf", report+".pdf");

				// Envia el mensaje
				mailer.sendMail();
				
				// The success notice lists the recipients that mailer reports. The second form
				// also names the address that was left out.
				if (unvalidAddress == "") {
					getParent().getWindow().showNotification(rb.getString("REPORTSLAYOUT_SUCCESSMAIL_MESSAGE")+mailer.getToElements(), Window.Notification.TYPE_TRAY_NOTIFICATION);
				} else {
					getParent().getWindow().showNotification(rb.getString("REPORTSLAYOUT_SUCCESSMAIL_MESSAGE")+mailer.getToElements(), 
						rb.getString("REPORTSLAYOUT_UNSUCCESSMAIL_MESSAGE") + unvalidAddress, Window.Notification.TYPE_TRAY_NOTIFICATION);
				}
			} else {
				// Shown only when no address passed the check.
				getParent().getWindow().showNotification(rb.getString("REPORTSLAYOUT_FAILSENDMAIL_MESSAGE"), unvalidAddress, Window.Notification.TYPE_ERROR_MESSAGE);
			}
		}
	}

}
