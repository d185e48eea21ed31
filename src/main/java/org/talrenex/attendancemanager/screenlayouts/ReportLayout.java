/*
 * Builds a screen where the user picks a report type, a group or a student, an optional term and a
 * date range, then generates a PDF report and opens it for download. A ReportDetails bean is
 * wrapped in a BeanItem and bound by FormHelper, whose ReportDetailsFieldFactory hands back fields
 * built once in its constructor. Those fields write straight into the shared details bean.
 * Pressing Ok commits the form, checkDetails validates the bean, and generateReport picks a
 * CreatePDF method by report id. Listeners inside the factory switch the group and student combos
 * on and off, and keep the term combo and the two date fields consistent.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItem;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DefaultFieldFactory;
import com.vaadin.ui.Field;
import com.vaadin.ui.Form;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window.Notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.CreatePDF;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.DownloadResource;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.core.Term;

public class ReportLayout extends VerticalLayout {
	/**
	 * Instance fields initialise in textual order, so locale is set here before the
	 * REPORT_NAME_TYPE fields below read it, and storage is set before the field factory queries
	 * it.
	 */
	private ResourceBundle locale = AttendancemanagerApplication.locale;
	private DatabaseStorage storage = AttendancemanagerApplication.storage;
	/**
	 * The single bean that both the form writes into and the validation and generation steps read
	 * from; its values persist between Ok presses.
	 */
	private ReportDetails details = new ReportDetails();

	/**
	 * These are final ints with constant initialisers, which makes them constant expressions, so
	 * they can serve as case labels in the switch in generateReport.
	 */
	private final int REPORT_ID_TYPE1 = 1;
	private final int REPORT_ID_TYPE2 = 2;
	private final int REPORT_ID_TYPE3 = 3;
	private final int REPORT_ID_TYPE4 = 4;
	private final int REPORT_ID_TYPE5 = 5;
	private final int REPORT_ID_TYPE6 = 6;
	/**
	 * Captions shown in the report combo, resolved from the bundle when the layout is constructed.
	 */
	private final String REPORT_NAME_TYPE1 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT1");
	private final String REPORT_NAME_TYPE2 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT2");
	private final String REPORT_NAME_TYPE3 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT3");
	private final String REPORT_NAME_TYPE4 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT4");
	private final String REPORT_NAME_TYPE5 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT5");
	private final String REPORT_NAME_TYPE6 = locale.getString("REPORTSLAYOUT_LOADREPORTS_REPORT6");

	/**
	 * ReportLayout constructor
	 * It creates the layout where you can choose what type of report you want and press the ok button to generate it
	 */
	public ReportLayout() {
		// Wrapping details, rather than a copy, lets every field edit land in the same object that
		// checkDetails and generateReport inspect.
		BeanItem<ReportDetails> detailsItem = new BeanItem<ReportDetails>(details);
		final Form detailsForm = new FormHelper(detailsItem);
		Panel formPanel = new Panel(locale.getString("REPORTSLAYOUT_PANELCONTENTS_CAPTION"));
		formPanel.setStyleName("bubble");
		formPanel.addComponent(detailsForm);
		formPanel.setSizeFull();
		this.addComponent(formPanel);

		Button ok = new Button("Ok", new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Pushes any pending field values into details, so the checks below see what the
				// user currently has on screen.
				detailsForm.commit();
				if(checkDetails()) {
					generateReport();
				}
			}
		});
		// The Ok button sits in the form's footer, under the generated fields, rather than in this
		// layout.
		detailsForm.getFooter().setMargin(true);
		detailsForm.getFooter().addComponent(ok);
		this.setSizeFull();
	}
	
	/**
	 * Checks the report details
	 * @return true if nothing is wrong, false otherwise with the appropiate notification showed
	 */
	private boolean checkDetails() {
		// The checks run in order and stop at the first failure, so only one notification appears.
		// Example: report 6 with no student and no start date shows only the student error.
		// Reports 1 to 5 need a group, report 6 needs a student, and every report needs both
		// dates; the term is never required.
		boolean result = true;
		if(details.getReport() != REPORT_ID_TYPE6 && details.getGroup() == null){ //If it is not type6 report and the group is null
			getWindow().showNotification(locale.getString("REPORTSLAYOUT_INVALIDGROUPERROR_CAPTION"), locale.getString("REPORTSLAYOUT_INVALIDGROUPERROR_DESCRIPTION"), Notification.TYPE_ERROR_MESSAGE);
			result = false;
		} else if (details.getReport() == REPORT_ID_TYPE6 && details.getStudent() == null) { //If it is type6 report and the student is null
			getWindow().showNotification(locale.getString("REPORTSLAYOUT_INVALIDSTUDENTERROR_CAPTION"), locale.getString("REPORTSLAYOUT_INVALIDSTUDENTERROR_DESCRIPTION"), Notification.TYPE_ERROR_MESSAGE);
			result = false;
		} else if (details.getStart() == null) { //if the start date is null
			getWindow().showNotification(locale.getString("REPORTSLAYOUT_INVALIDSTARTDATE_CAPTION"), locale.getString("REPORTSLAYOUT_INVALIDSTARTDATE_DESCRIPTION"), Notification.TYPE_ERROR_MESSAGE);
			result = false;
		} else if (details.getEnd() == null) { //if the final date is null
			getWindow().showNotification(locale.getString("REPORTSLAYOUT_INVALIDENDDATE_CAPTION"), locale.getString("REPORTSLAYOUT_INVALIDENDDATE_DESCRIPTION"), Notification.TYPE_ERROR_MESSAGE);
			result = false;
		}
		return result;
	}

	/**
	 * Generates the report
	 * This function is called once the details of the report have been checked and are correct.
	 */
	private void generateReport() {
		// Each case calls the matching CreatePDF method. Reports 1 to 5 pass the group's ID, while
		// report 6 passes the Student object itself. Any exception from generation or from opening
		// the file is caught below and turned into an error notification.
		CreatePDF pdf = new CreatePDF();
		ByteArrayOutputStream baos = null;
		try {
			// If the report id matched no case, baos would stay null, and toByteArray would throw
			// a NullPointerException, which lands in the catch block.
			switch(details.getReport()) {
				case REPORT_ID_TYPE1:
						baos = pdf.createReport1(details.getGroup().getID(), details.getStart(), details.getEnd());
						break;
				case REPORT_ID_TYPE2:
						baos = pdf.createReport2(details.getGroup().getID(), details.getStart(), details.getEnd());
						break;
				case REPORT_ID_TYPE3:
						baos = pdf.createReport3(details.getGroup().getID(), details.getStart(), details.getEnd());
						break;
				case REPORT_ID_TYPE4:
						baos = pdf.createReport4(details.getGroup().getID(), details.getStart(), details.getEnd());
						break;
				case REPORT_ID_TYPE5:
						baos = pdf.createReport5(details.getGroup().getID(), details.getStart(), details.getEnd());
						break;
				case REPORT_ID_TYPE6: //Student based report
						baos = pdf.createReport6(details.getStudent(), details.getStart(), details.getEnd());
						break;
			}
			
			// Copies the generated bytes into an input stream, because DownloadResource takes a
			// stream, not the output buffer.
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			//Resource used to download the report
			DownloadResource dr = new DownloadResource(bais, getApplication(), "report-" + System.currentTimeMillis() + ".pdf", "application/pdf");
			getWindow().open(dr); //Opens the generated file
		} catch (Exception e) {
			// Logs the full details bean through its toString, so the failing input can be
			// reproduced from the log.
			Logger.log("ReportLayout.generateReport()\n" + details + "\n");
			e.printStackTrace();
			getWindow().showNotification(locale.getString("REPORTSLAYOUT_ERROR_MESSAGE"), Notification.TYPE_ERROR_MESSAGE);
		}
	}
	
	/**
	 * Form helper that sets up the layout, the field factory and the
	 * visible properties of the report form.
	 * 
	 */
	public class FormHelper extends Form {
		private VerticalLayout layout = new VerticalLayout(); //Vertical layout
	
		/**
		 * Default constructor
		 * @param item BeanItem<ReportDetails> to be used to initilize the form
		 */
		public FormHelper(BeanItem<ReportDetails> item) {
			super();
			// Margins on the top and left only, with spacing between the stacked fields.
			layout.setMargin(true, false, false, true);
			layout.setSpacing(true);
			this.setLayout(layout);
	
			// Write-through sends each field change directly to the bean. Immediate sends changes
			// to the server at once, so the value-change listeners in the field factory react
			// while the user is still editing. Invalid values are kept out of the bean.
			this.setWriteThrough(true);
			this.setImmediate(true);
			this.setInvalidCommitted(false);
			// The factory must be installed before setItemDataSource, because setting the data
			// source is what asks the factory to create the fields.
			setFormFieldFactory(new ReportDetailsFieldFactory());
			setItemDataSource(item);
			// Limits the form to these six bean properties and fixes their order on screen.
			setVisibleItemProperties(Arrays.asList("report", "group", "student",
					"term", "start", "end"));
		}
	}

	/**
	 * Class that acts as a ReportDetails bean
	 *
	 */
	public class ReportDetails implements Serializable{
		/**
		 * Starts at the same id that reportComboBox is preset to, so the bean and the combo agree
		 * before the user touches anything.
		 */
		private int report = REPORT_ID_TYPE1; //Type of report; the form shows this value, so it starts as the combo's default
		private Group group; //Group if there is one
		private Student student; //Student if there is one
		private Term term; //Term if there is one
		private Date start; //Start date of the report
		private Date end; //Final date of the report

		public int getReport() {
			return report;
		}
		public void setReport(int report) {
			this.report = report;
		}
		public Group getGroup() {
			return group;
		}
		public void setGroup(Group group) {
			this.group = group;
		}
		public Student getStudent() {
			return student;
		}
		public void setStudent(Student student) {
			this.student = student;
		}
		public Term getTerm() {
			return term;
		}
		public void setTerm(Term term) {
			this.term = term;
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
		
		@Override
		public String toString() {
			return "ReportDetails [report=" + report + ", group=" + group + ", student=" + student + ", term=" + term + ", start=" + start + ", end=" + end + "]";
		}
	}
	
	/**
	 * DefaultFieldFactory subclass that creates the fields to be shown on the form
	 *
	 */
	@SuppressWarnings("serial")
	public class ReportDetailsFieldFactory extends DefaultFieldFactory {
		/**
		 * The fields are created once here and the same instances are returned by createField each
		 * time, so the listeners wired between them stay valid.
		 */
		final ComboBox reportComboBox;
		final ComboBox groupComboBox;
		final ComboBox studentComboBox;
		final ComboBox termComboBox;
		final PopupDateField startDateField;
		final PopupDateField endDateField;
		/**
		 * Placeholder term that stands for "no term chosen" in termComboBox.
		 */
		final Term nullTerm;
	
		/**
		 * Default constructor
		 */
		public ReportDetailsFieldFactory() {
			//Initializaton of fields
			reportComboBox = new ComboBox(locale.getString("REPORTSLAYOUT_REPORTCOMBOBOX_CAPTION"));
			groupComboBox = new ComboBox(locale.getString("REPORTSLAYOUT_GROUPCOMBOBOX_CAPTION"));
			studentComboBox = new ComboBox(locale.getString("REPORTSLAYOUT_STUDENTCOMBOBOX_CAPTION"));
			termComboBox = new ComboBox(locale.getString("REPORTSLAYOUT_TERMCOMBOBOX_CAPTION"));
			startDateField = new PopupDateField(locale.getString("REPORTSLAYOUT_STARTDATE_CAPTION"));
			endDateField = new PopupDateField(locale.getString("REPORTSLAYOUT_ENDDATE_CAPTION"));
			
			//Do the necessary configuration to each field
			reportComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			// Items are keyed by the integer report ids, so the combo's value, and therefore
			// details.report, is the id itself, while the reportname property supplies the visible
			// caption.
			IndexedContainer ic = new IndexedContainer();
			ic.addContainerProperty("reportname", String.class, null);
	
			Item item = ic.addItem(REPORT_ID_TYPE1);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE1);
			item = ic.addItem(REPORT_ID_TYPE2);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE2);
			item = ic.addItem(REPORT_ID_TYPE3);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE3);
			// Report 5 is added before report 4, so the dropdown lists them in that order.
			item = ic.addItem(REPORT_ID_TYPE5);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE5);
			item = ic.addItem(REPORT_ID_TYPE4);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE4);
			item = ic.addItem(REPORT_ID_TYPE6);
			item.getItemProperty("reportname").setValue(REPORT_NAME_TYPE6);
			reportComboBox.setContainerDataSource(ic);
			reportComboBox.setItemCaptionPropertyId("reportname");
			// Set before the listener is attached, so this initial value fires no listener. That
			// is why studentComboBox is disabled explicitly further down.
			reportComboBox.setValue(REPORT_ID_TYPE1);
			reportComboBox.setNullSelectionAllowed(false);
			reportComboBox.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					// Report 6 is the only student-based report, so choosing it swaps which of the
					// group and student combos can be used.
					if(reportComboBox.getValue().equals(REPORT_ID_TYPE6)) {
						groupComboBox.setEnabled(false);
						studentComboBox.setEnabled(true);
					} else {
						groupComboBox.setEnabled(true);
						studentComboBox.setEnabled(false);
					}
				}
			});
			
			groupComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			// Groups are loaded once, when the factory is built. Each Group object is its own item
			// id, so selecting one stores that Group in details.group.
			Collection<Group> groups = storage.allGroups();
			ic = new IndexedContainer();
			ic.addContainerProperty("groupname", String.class, null);
			for(Group g : groups) {
				item = ic.addItem(g);
				item.getItemProperty("groupname").setValue(g.getName());
			}
			groupComboBox.setContainerDataSource(ic);
			groupComboBox.setItemCaptionPropertyId("groupname");
			groupComboBox.setNullSelectionAllowed(false);
	
			studentComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			// Students likewise become their own item ids, so details.student receives the Student
			// object that generateReport passes to createReport6.
			Collection<Student> students = storage.getStudentsCollection(0);
			ic = new IndexedContainer();
			ic.addContainerProperty("studentname", String.class, null);
			for(Student s : students){
				item = ic.addItem(s);
				item.getItemProperty("studentname").setValue(s.getFullName());
			}
			studentComboBox.setContainerDataSource(ic);
			studentComboBox.setItemCaptionPropertyId("studentname");
			studentComboBox.setNullSelectionAllowed(false);
			studentComboBox.setEnabled(false);
			
			termComboBox.setFilteringMode(ComboBox.FILTERINGMODE_CONTAINS);
			termComboBox.setNullSelectionAllowed(true);
			Collection<Term> terms = storage.allTerms();
			ic = new IndexedContainer();
			ic.addContainerProperty("termname", String.class, null);
			ic.addContainerProperty("term", Term.class, null);
			// nullTerm is registered as the null-selection item, so choosing it clears the term
			// instead of storing this placeholder.
			nullTerm = new Term(0, locale.getString("REPORTSLAYOUT_COMBOBOX_NOSELECTION"), "", null, null);
			item = ic.addItem(nullTerm);
			item.getItemProperty("termname").setValue(locale.getString("REPORTSLAYOUT_COMBOBOX_NOSELECTION"));
			termComboBox.setNullSelectionItemId(nullTerm);
			for(Term t : terms) {
				item = ic.addItem(t);
				item.getItemProperty("termname").setValue(t.getName());
				item.getItemProperty("term").setValue(t);
			}
			termComboBox.setContainerDataSource(ic);
			termComboBox.setItemCaptionPropertyId("termname");
			// Picking a term copies its start and end into the date fields, leaving a field
			// unchanged when the term lacks that date. The date listeners then fire, compare the
			// new date with the same term's date, find them equal, and so keep the term selected.
			termComboBox.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					Term term = (Term) termComboBox.getValue();
					if (term != null){
						if (term.getStart() != null)
							startDateField.setValue(term.getStart());
						if (term.getEnd() != null)
							endDateField.setValue(term.getEnd());
					}
				}
			});
	
			startDateField.setResolution(PopupDateField.RESOLUTION_DAY);
			// If the user sets a start date different from the selected term's start, the term
			// combo falls back to nullTerm. Example: a term starting on day T, and the user picks
			// T plus one day, so the term is cleared. The displayed term therefore always matches
			// the dates it was chosen for.
			startDateField.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					Term term = (Term) termComboBox.getValue();
					Date date = (Date) startDateField.getValue();
					if ((term!=null) && (term.getStart()!=null) && (date!=null)){
						if (!term.getStart().equals(date)){
							termComboBox.select(nullTerm);
						}
					}
				}
			});
			
			endDateField.setResolution(PopupDateField.RESOLUTION_DAY);
			// Mirrors the start-date rule for the end date: an end date that differs from the
			// term's end clears the term selection.
			endDateField.addListener(new Property.ValueChangeListener() {
				public void valueChange(Property.ValueChangeEvent event) {
					Term term = (Term) termComboBox.getValue();
					Date date = (Date) endDateField.getValue();
					if ((term!=null) && (term.getEnd()!=null) && (date!=null)){
						if (!term.getEnd().equals(date)){
							termComboBox.select(nullTerm);
						}
					}
				}
			});
		}
		
		@Override
		public Field createField(Item item, Object propertyId, Component uiContext) {
			System.out.println("createField: propertyId: " + propertyId);
			/* Return the preconfigured fields for the known properties,
			 * the rest get the default field.
			 */
			if ("report".equals(propertyId)) {
				return reportComboBox;
			} else if ("group".equals(propertyId)) {
				return groupComboBox;
			} else if ("student".equals(propertyId)) {
				return studentComboBox;
			} else if ("term".equals(propertyId)){
				return termComboBox;
			} else if ("start".equals(propertyId)) {
				return startDateField;
			} else if ("end".equals(propertyId)) {
				return endDateField;
			}
			return super.createField(item, propertyId, uiContext);
		}
		
	}
}
