/*
 * Shows a user's attendance records in two multi-select tables, misses on top and excused misses
 * below, filtered by group, student and either a term or a date range. On its first attach the
 * screen builds its components, registers its listeners and calls refreshLayout, which fills the
 * combos and date fields and then loads both tables once. Every later filter change calls
 * refreshMiss, which picks the narrowest query (student, then group, then all records in admin
 * mode or the current user's records otherwise) and reloads both tables. The arrow buttons hand
 * the selected rows to storage to switch their state and then reload. The shared loading flag
 * mutes the filter listeners while several controls are set in a row.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.IndexedContainer;
import com.vaadin.data.util.QueryContainer;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.AbstractSelect.Filtering;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.SplitPanel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.Constants;
import org.talrenex.attendancemanager.core.DatabaseStorage;
import org.talrenex.attendancemanager.core.Group;
import org.talrenex.attendancemanager.core.Logger;
import org.talrenex.attendancemanager.core.Student;
import org.talrenex.attendancemanager.core.Term;

/**
 * Neither constructor builds components or reads data; all of that waits for attach, so the fields
 * below stay null until the layout is first shown.
 */
public class JustifyMissesLayout extends VerticalLayout{

    /**
     * Stays null until the first attach, and attach uses that null as its "not built yet" test;
     * non-admin queries and lists read app.user from it.
     */
    private AttendancemanagerApplication app;
    /**
     * The three statics are copied from the application's statics when this class loads, so a
     * later reassignment there is not seen here.
     */
    private static ResourceBundle locale=AttendancemanagerApplication.locale;
    private static DatabaseStorage storage = AttendancemanagerApplication.storage;
    private static DateFormat df = AttendancemanagerApplication.df;

    /**
     * True makes the group list, student list and unfiltered queries cover all data; false limits
     * them to app.user. The no-arg constructor leaves it false.
     */
    private boolean adminmode=false;

//COMPONENTS
    private boolean loading=false;

    /**
     * The miss table's rows come from queries made with state 1 and the excused table's with state
     * 2 (see refreshMiss).
     */
    private Table missTable;
    private Table excusedTable;

    private ComboBox groupsCombo;
    private ComboBox studentsCombo;
    private ComboBox termsCombo;

    private PopupDateField startDate;
    private PopupDateField endDate;

    private Button reloadCombosButton;
    private Button missButton;
    private Button selectallMissButton;
    private Button deselectallMissButton;
    private Button excusedButton;
    private Button selectallExcusedButton;
    private Button deselectallExcusedButton;

    /**
     * Holds the two localized captions that are the option group's only choices; the by-term
     * caption selects term mode, and the other selects date-range mode.
     */
    private List<String> options;
    private OptionGroup option;

//CONSTRUCTORS AND LOADING
    public JustifyMissesLayout(){}

    /**
     * The admin flag is the only state set here; it must be fixed before attach, because
     * refreshLayout and refreshMiss read it.
     */
    public JustifyMissesLayout(boolean admin){
        super();
        this.adminmode=admin;
    }

    /**
     * Creates and arranges the components without loading data; attach calls it only once, before
     * it adds table properties and listeners, which need these fields to exist.
     */
    private void initLayout(){

        this.missButton=new Button();
            this.missButton.setIcon(new ThemeResource("img/24-em-down.png")); //NOI18N
            // The move buttons start disabled, and the tables' selection listeners enable them
            // once at least one row is selected.
            this.missButton.setEnabled(false);
            this.missButton.setWidth("100%");        
            this.missButton.setStyleName("small");
            this.missButton.setDescription(locale.getString("JUSTIFIEDMISSESLAYOUT_TOEXCUSED_DESCRIPTION"));

        this.excusedButton=new Button();
            this.excusedButton.setIcon(new ThemeResource("img/24-em-up.png")); //NOI18N
            this.excusedButton.setEnabled(false);
            this.excusedButton.setWidth("100%");
            this.excusedButton.setStyleName("small");
            this.excusedButton.setDescription(locale.getString("JUSTIFIEDMISSESLAYOUT_TOMISS_DESCRIPTION"));

        // The select-all and deselect-all buttons start disabled; refreshMiss enables each pair
        // only when its table's query returned rows.
        this.selectallMissButton=new Button(locale.getString("JUSTIFIEDMISSESLAYOUT_SELECTALLBUTTON_CAPTION"));
            this.selectallMissButton.setStyleName("small");
            this.selectallMissButton.setEnabled(false);

        this.deselectallMissButton=new Button(locale.getString("JUSTIFIEDMISSESLAYOUT_DESELECTALLBUTTON_CAPTION"));
            this.deselectallMissButton.setStyleName("small");
            this.deselectallMissButton.setEnabled(false);

        this.selectallExcusedButton=new Button(locale.getString("JUSTIFIEDMISSESLAYOUT_SELECTALLBUTTON_CAPTION"));
            this.selectallExcusedButton.setStyleName("small");
            this.selectallExcusedButton.setEnabled(false);

        this.deselectallExcusedButton=new Button(locale.getString("JUSTIFIEDMISSESLAYOUT_DESELECTALLBUTTON_CAPTION"));
            this.deselectallExcusedButton.setStyleName("small");
            this.deselectallExcusedButton.setEnabled(false);

        this.reloadCombosButton=new Button(locale.getString("JUSTIFIEDMISSESLAYOUT_RELOADCOMBOSBUTTON_CAPTION"));
            this.reloadCombosButton.setEnabled(true);
            this.reloadCombosButton.setWidth("100%");
            this.reloadCombosButton.setStyleName("small");

        // Arrays.asList gives a fixed-size list; the option group takes these strings as its item
        // ids, so its value is one of these two strings.
        this.options=Arrays.asList(locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYTERM_CAPTION"),
                locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYDATE_CAPTION"));
        this.option=new OptionGroup(locale.getString("JUSTIFIEDMISSESLAYOUT_OPTION_CAPTION"), options);
        this.option.setImmediate(true);



        // The explicit positions put the students combo under the groups combo, both date fields
        // in column 3 and the reload button under the option group.
        GridLayout combosGridLayout=new GridLayout();
            combosGridLayout.setSpacing(true);
            combosGridLayout.setMargin(false);
            combosGridLayout.setColumns(12);
            combosGridLayout.setRows(2);


        VerticalLayout tablesLayout=new VerticalLayout();
            tablesLayout.setSpacing(true);
            tablesLayout.setMargin(false);


        HorizontalLayout missButtonLayout=new HorizontalLayout();
            missButtonLayout.addComponent(this.selectallMissButton);
            missButtonLayout.addComponent(this.deselectallMissButton);
            missButtonLayout.addComponent(this.missButton);
            missButtonLayout.setSpacing(true);
            missButtonLayout.setMargin(false);
            missButtonLayout.setWidth("100%");
            // The move button takes the width left over by the two select buttons and is centred
            // in it.
            missButtonLayout.setExpandRatio(this.missButton, 1);
            missButtonLayout.setComponentAlignment(this.missButton, Alignment.MIDDLE_CENTER);

        HorizontalLayout excusedButtonLayout=new HorizontalLayout();
            excusedButtonLayout.addComponent(this.selectallExcusedButton);
            excusedButtonLayout.addComponent(this.deselectallExcusedButton);
            excusedButtonLayout.addComponent(this.excusedButton);
            excusedButtonLayout.setSpacing(true);
            excusedButtonLayout.setMargin(false);
            excusedButtonLayout.setWidth("100%");
            excusedButtonLayout.setExpandRatio(this.excusedButton, 1);
            excusedButtonLayout.setComponentAlignment(this.excusedButton, Alignment.MIDDLE_CENTER);


        // Null selection is off for all three combos, and each rebuild selects item 0, so
        // getSelectedGroup and getSelectedStudent can unbox the value to an int.
        this.groupsCombo=new ComboBox(locale.getString("GROUPMANAGERLAYOUT_GROUPSPANEL_CAPTION"));
            this.groupsCombo.setNullSelectionAllowed(false);
            this.groupsCombo.setImmediate(true);
            this.groupsCombo.setRequired(false);
            this.groupsCombo.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
            // Read-through makes the combo read its value straight from its data source rather
            // than from a buffered copy.
            this.groupsCombo.setReadThrough(true);
            this.groupsCombo.setWidth("100%");

        this.studentsCombo=new ComboBox(locale.getString("STUDENTSMANAGERLAYOUT_STUDENTSPANEL_CAPTION"));
            this.studentsCombo.setNullSelectionAllowed(false);
            this.studentsCombo.setImmediate(true);
            this.studentsCombo.setRequired(true);
            this.studentsCombo.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
            this.studentsCombo.setReadThrough(true);
            this.studentsCombo.setWidth("100%");

        this.termsCombo=new ComboBox(locale.getString("TERMMANAGERLAYOUT_TERMSPANEL_CAPTION"));
            this.termsCombo.setNullSelectionAllowed(false);
            this.termsCombo.setImmediate(true);
            this.termsCombo.setRequired(true);
            this.termsCombo.setFilteringMode(Filtering.FILTERINGMODE_CONTAINS);
            this.termsCombo.setReadThrough(true);
            this.termsCombo.setWidth("100%");

        // The date fields only matter in date-range mode; refreshDates replaces today's date set
        // here with the bounds of the current month.
        this.startDate=new PopupDateField(locale.getString("REPORTSLAYOUT_STARTDATE_CAPTION"));
            this.startDate.setValue(new Date());
            this.startDate.setResolution(PopupDateField.RESOLUTION_DAY);
            this.startDate.setImmediate(true);

        this.endDate=new PopupDateField(locale.getString("REPORTSLAYOUT_ENDDATE_CAPTION"));
            this.endDate.setValue(new Date());
            this.endDate.setResolution(PopupDateField.RESOLUTION_DAY);
            this.endDate.setImmediate(true);


        combosGridLayout.addComponent(this.option);
        combosGridLayout.addComponent(this.groupsCombo);
        combosGridLayout.addComponent(this.studentsCombo, 1, 1);
        combosGridLayout.addComponent(this.termsCombo);
        combosGridLayout.addComponent(this.startDate,3,0);
        combosGridLayout.addComponent(this.endDate,3,1);
        combosGridLayout.addComponent(this.reloadCombosButton, 0,1);
        combosGridLayout.setComponentAlignment(this.reloadCombosButton, Alignment.BOTTOM_RIGHT);

        // Date cells are printed with the application's shared DateFormat; every other value uses
        // the table's default formatting.
        this.missTable=new Table(){
            @Override
            protected String formatPropertyValue(Object rowId, Object colId,Property property) {
                Object v = property.getValue();
                if (v instanceof Date)
                    return df.format(v);
                else
                    return super.formatPropertyValue(rowId, colId, property);
            }
        };

            this.missTable.setImmediate(true);
            this.missTable.setSelectable(true);
            this.missTable.setMultiSelect(true);
            this.missTable.setColumnReorderingAllowed(true);
            this.missTable.setColumnCollapsingAllowed(true);
            this.missTable.setStyleName("striped");

        this.missTable.setSizeFull();

        // Uses the same Date formatting override as the miss table, so both tables show dates
        // alike.
        this.excusedTable=new Table(){
            @Override
            protected String formatPropertyValue(Object rowId, Object colId,Property property) {
                Object v = property.getValue();
                if (v instanceof Date)
                    return df.format(v);
                else
                    return super.formatPropertyValue(rowId, colId, property);
            }
        };

            this.excusedTable.setImmediate(true);
            this.excusedTable.setSelectable(true);
            this.excusedTable.setMultiSelect(true);
            this.excusedTable.setColumnReorderingAllowed(true);
            this.excusedTable.setColumnCollapsingAllowed(true);
            this.excusedTable.setStyleName("striped");
        this.excusedTable.setSizeFull();


        Panel searchPanel=new Panel(locale.getString("JUSTIFIEDMISSESLAYOUT_SEARCHPANEL_CAPTION"));
            searchPanel.addComponent(combosGridLayout);
            searchPanel.setStyleName("bubble");
            searchPanel.setIcon(new ThemeResource("img/flag_blue.png")); //NOI18N
            // Full-size content lets the filter grid use the whole width of the search panel.
            searchPanel.getContent().setSizeFull();

        Panel missPanel=new Panel(locale.getString("JUSTIFIEDMISSESLAYOUT_MISSPANEL_CAPTION"));
            missPanel.addComponent(this.missTable);
            // The button row sits under the table inside the miss panel.
            missPanel.addComponent(missButtonLayout);
            missPanel.setStyleName("bubble");
            missPanel.setIcon(new ThemeResource("img/flag_red.png"));
            missPanel.setSizeFull();
            missPanel.getContent().setSizeFull();


        Panel excusedPanel=new Panel(locale.getString("JUSTIFIEDMISSESLAYOUT_EXCUSEDPANEL_CAPTION"));
            excusedPanel.addComponent(this.excusedTable);
            excusedPanel.addComponent(excusedButtonLayout);
            excusedPanel.setStyleName("bubble");
            excusedPanel.setIcon(new ThemeResource("img/flag_green.png"));
            excusedPanel.setSizeFull();
            excusedPanel.getContent().setSizeFull();

        // Places the excused button row above the excused panel, and the expand ratio below gives
        // the panel all the height the row does not use.
        VerticalLayout excusedpanelLayout=new VerticalLayout();
            excusedpanelLayout.addComponent(excusedButtonLayout);
            excusedpanelLayout.addComponent(excusedPanel);
            excusedpanelLayout.setSizeFull();

        excusedpanelLayout.setExpandRatio(excusedPanel, 1);

        // Splits misses (top) from excused misses (bottom) so the user can resize the two areas.
        SplitPanel missesSplitPanel=new SplitPanel(SplitPanel.ORIENTATION_VERTICAL);
            missesSplitPanel.addComponent(missPanel);
            missesSplitPanel.addComponent(excusedpanelLayout);
            missesSplitPanel.setSizeFull();

        // The cast relies on a Panel's default content being a VerticalLayout; giving each table
        // ratio 1 lets it fill the panel while the button row keeps its natural height.
        VerticalLayout vl=(VerticalLayout) excusedPanel.getContent();
            vl.setMargin(false);
            vl.setExpandRatio(this.excusedTable, 1f);
            vl.setSpacing(false);
        vl=(VerticalLayout) missPanel.getContent();
            vl.setMargin(false);
            vl.setExpandRatio(this.missTable, 1f);
            vl.setSpacing(false);

        this.addComponent(searchPanel);
        this.addComponent(missesSplitPanel);

            this.setSizeFull();
            // Margins only on the right and left; spacing separates the search panel from the
            // split panel.
            this.setMargin(false, true, false, true);
            this.setExpandRatio(missesSplitPanel, 1f);
            this.setSpacing(true);
    }

    
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void attach() {
        super.attach();
        // The layout is built on the first attach only; attaching it again keeps it as it is.
        if (app != null)
            return;

        // getApplication gives no application before the component is attached, which is why
        // building waits until here rather than the constructor.
        this.app=(AttendancemanagerApplication) this.getApplication();
        
        initLayout();

//MISS TABLE
            this.missTable.addContainerProperty("date", Date.class, "");
            // The nine properties define the columns, and the header array below must list its
            // captions in the same order and number.
            this.missTable.addContainerProperty("start", String.class, "");
            this.missTable.addContainerProperty("end", String.class, "");
            this.missTable.addContainerProperty("surname1", String.class, "");
            this.missTable.addContainerProperty("surname2", String.class, "");
            this.missTable.addContainerProperty("name", String.class, "");
            this.missTable.addContainerProperty("groupname", String.class, "");
            this.missTable.addContainerProperty("subjectname", String.class, "");
            this.missTable.addContainerProperty("teachername", String.class, "");

        // Each caption is matched by position to the properties added above, date first and
        // teacher name last.
        this.missTable.setColumnHeaders(new String[]{locale.getString("JUSTIFIEDMISSESLAYOUT_TABLE_DATECOLUMN"),
                    locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"),
                    locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"),
            locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1") ,
            locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2") ,
            locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_GROUPNAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_SUBJECTNAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_TEACHERNAME")});

//EXCUSED TABLE
            this.excusedTable.addContainerProperty("date", Date.class, "");
            // The excused table gets the same nine columns as the miss table so rows look the same
            // in both.
            this.excusedTable.addContainerProperty("start", String.class, "");
            this.excusedTable.addContainerProperty("end", String.class, "");
            this.excusedTable.addContainerProperty("surname1", String.class, "");
            this.excusedTable.addContainerProperty("surname2", String.class, "");
            this.excusedTable.addContainerProperty("name", String.class, "");
           this.excusedTable.addContainerProperty("groupname", String.class, "");
            this.excusedTable.addContainerProperty("subjectname", String.class, "");
            this.excusedTable.addContainerProperty("teachername", String.class, "");

        this.excusedTable.setColumnHeaders(new String[]{locale.getString("JUSTIFIEDMISSESLAYOUT_TABLE_DATECOLUMN"),
                    locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_STARTCOLUMN"),
                    locale.getString("TERMMANAGERLAYOUT_TERMSTABLE_ENDCOLUMN"),
            locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME1") ,
            locale.getString("GROUPMANAGERLAYOUT_STUDENTGROUPTABLE_SURNAME2") ,
            locale.getString("GROUPMANAGERLAYOUT_GROUPSTABLE_NAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_GROUPNAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_SUBJECTNAME"),
            locale.getString("CLASSBLOCKMANAGERLAYOUT_CLASSBLOCKTABLE_TEACHERNAME")});

//ALL
        this.missTable.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    // In multi-select mode the table value is a Set of item ids; null or empty
                    // disables the move button, and any selection enables it.
                    Set<?> value = (Set<?>) event.getProperty().getValue();
                    if (value == null || value.size()==0) {
                        missButton.setEnabled(false);
                    } else{
                        missButton.setEnabled(true);
                    }
                }
            });
        this.excusedTable.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    // Same rule as for the miss table, applied to the excused move button.
                    Set<?> value = (Set<?>) event.getProperty().getValue();
                    if (value == null || value.size()==0) {
                        excusedButton.setEnabled(false);
                    } else{
                        excusedButton.setEnabled(true);
                    }
                }
            });

        // Moves the excused rows selected in the excused table back to misses and then reloads
        // both tables; an empty selection does nothing.
        this.excusedButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {

                    Set<?> misses = (Set<?>)excusedTable.getValue();
                    if (misses !=null && misses.size()>0){
                        storage.updateExcusedtoMiss(misses);
                        refreshMiss();
                    }
                }
            });


        // Moves the misses selected in the miss table to excused and reloads both tables, so the
        // moved rows now show in the lower table.
        this.missButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {

                    Set<?> misses = (Set<?>)missTable.getValue();
                    if (misses !=null && misses.size()>0){
                        storage.updateMisstoExcused(misses);
                        refreshMiss();
                    }
                }
            });

        // Resets every filter: dates to the current month, term mode with all terms, and group and
        // student both at 0, then reloads.
        this.reloadCombosButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    refreshLayout();
                }
            });

        this.groupsCombo.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event){

                    // Ignored while refreshLayout or this listener itself is setting values,
                    // because refreshLayout reloads the tables once at its end.
                    if (loading) return;

                    // A new group changes which students can be picked, so the students combo is
                    // rebuilt and reset to 0 ("all") before the tables reload. The rebuild first
                    // clears the combo's value to null, so the students listener is muted meanwhile.
                    int idgroupselected=getSelectedGroup();

                    setLoading(true);
                    refreshStudentsCombo(idgroupselected);
                    setLoading(false);

                    refreshMiss();
                }
            });

        // A new student only narrows the query, so no other combo needs a rebuild before the
        // reload.
        this.studentsCombo.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event){

                    if (loading) return;

                    refreshMiss();
                }
            });

        // Only the term's start and end dates are used, and refreshMiss reads them from the
        // selected item.
        this.termsCombo.addListener(new Property.ValueChangeListener(){
                    @Override
                    public void valueChange(Property.ValueChangeEvent event){

                        if (loading) return;

                        refreshMiss();
                    }
            });

        this.selectallMissButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {

                    // Each select adds one item id to the table's selection set, so after the loop
                    // every row is selected and the selection listener enables the move button.
                    for (Iterator<?> i = missTable.getItemIds().iterator();i.hasNext();) {
                        Object value =  i.next();
                        missTable.select(value);

                    }
                }
        });

        this.selectallExcusedButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {

                    for (Iterator<?> i = excusedTable.getItemIds().iterator();i.hasNext();) {
                        Object value =  i.next();
                        excusedTable.select(value);
                    }

                }
        });

        this.deselectallMissButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Setting null clears the selection, and the selection listener then disables
                    // the miss move button.
                    missTable.setValue(null);
                }
        });

        this.deselectallExcusedButton.addListener(new Button.ClickListener(){
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    excusedTable.setValue(null);
                }
        });

        // Changes to the date fields reload the tables even in term mode, where refreshMiss
        // ignores these fields, so the reload gives the same result.
        this.startDate.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event){
                    if (loading) return;

                    refreshMiss();
                }
        });

        this.endDate.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event){
                    if (loading) return;

                    refreshMiss();
                }
        });

        // Switching mode enables either the terms combo or the two date fields, never both, and
        // then reloads with the dates of the new mode.
        this.option.addListener(new Property.ValueChangeListener(){
                @Override
                public void valueChange(Property.ValueChangeEvent event){
                    if (loading) return;

                    if (event.getProperty().getValue().equals(
                            locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYTERM_CAPTION"))){
                        setEnabledTerm(true);
                    } else{
                        setEnabledTerm(false);
                    }
                    refreshMiss();
                }
        });

        // Called after every listener is registered; its loading flag keeps those listeners from
        // firing while the first values are set.
        refreshLayout();
    }

    /**
     * The order is required: the terms combo and option are set before refreshMiss, which reads
     * them for the date range, and the groups combo is filled before the students combo, which is
     * built for the selected group (0 here). The loading flag limits the reload to the single
     * refreshMiss call.
     */
    public void refreshLayout(){

        Logger.log("JustifyMissesLayout.refreshLayout() admin: "+adminmode);
        setLoading(true);

        refreshDates();
        refreshTermsCombo();
        setEnabledTerm(true);
        refreshOptions();
        refreshGroupsCombo();

        int idgroupselected=getSelectedGroup();
        refreshStudentsCombo(idgroupselected);
        refreshMiss();

        setLoading(false);
    }

    /**
     * Passing true enables the terms combo and disables both date fields, and false does the
     * reverse, so only one date source is active at a time.
     */
    private void setEnabledTerm(boolean value){
        termsCombo.setEnabled(value);
        startDate.setEnabled(!value);
        endDate.setEnabled(!value);
    }

    /**
     * Reloads both tables from the current filters, and the order of tests sets the priority: a
     * student other than 0 wins, then a group other than 0, then all records in admin mode,
     * otherwise the current user's records. For example, student 0 and group 7 give
     * getMissQueryContainerByGroup(state, start, end, 7) for each table.
     */
    private void refreshMiss(){

        Logger.log("JustifyMissesLayout.refreshMiss()");

        Date start;
        // In term mode the dates come from the hidden start and end properties of the selected
        // term's item; term 0 carries Constants.MIN_DATE and MAX_DATE, so "all terms" spans the
        // whole range.
        if (option.getValue()==locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYTERM_CAPTION")){
            start=(Date)termsCombo.getContainerDataSource().getContainerProperty(termsCombo.getValue(), "start").getValue();
        }else{
            start=(Date)startDate.getValue();
        }
        Date end;
        if (option.getValue()==locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYTERM_CAPTION")){
            end=(Date)termsCombo.getContainerDataSource().getContainerProperty(termsCombo.getValue(), "end").getValue();
        }else{
            end=(Date)endDate.getValue();
        }
        int studentid=getSelectedStudent();
        int groupid=getSelectedGroup();

        
//EXCUSED
        QueryContainer excusedquerycontainer;
        if (studentid!=0){ 
            // The excused table's queries all pass state 2, and the miss table's queries further
            // down pass state 1; every other argument is the same for both.
            excusedquerycontainer=storage.getMissQueryContainerByStudent(2,start,end,studentid);
        }else{
            if (groupid!=0){
               excusedquerycontainer=storage.getMissQueryContainerByGroup(2, start, end, groupid);
            }else{
                if (adminmode){
                    excusedquerycontainer = storage.getMissQueryContainerAdminMode(2, start, end);
                }else{
                    excusedquerycontainer = storage.getMissQueryContainerByTeacher(2, start, end,app.user.getID());
                }
            }
        }
        storage.refreshTable(excusedquerycontainer,excusedTable);
        // Select-all and deselect-all are only useful when the table has rows, so both follow the
        // size of the query result.
        if (excusedquerycontainer.size()>0){
            selectallExcusedButton.setEnabled(true);
            deselectallExcusedButton.setEnabled(true);
        }else{
            selectallExcusedButton.setEnabled(false);
            deselectallExcusedButton.setEnabled(false);
        }

//MISS
        QueryContainer missquerycontainer;
        if (studentid!=0){
            missquerycontainer=storage.getMissQueryContainerByStudent(1,start,end,studentid);
        }else{
            if (groupid!=0){
               missquerycontainer=storage.getMissQueryContainerByGroup(1, start, end, groupid);
            }else{
                if (adminmode){
                    missquerycontainer = storage.getMissQueryContainerAdminMode(1, start, end);
                }else{
                    missquerycontainer = storage.getMissQueryContainerByTeacher(1, start, end,app.user.getID());
                }
            }
        }
        storage.refreshTable(missquerycontainer,missTable);
        if (missquerycontainer.size()>0){
            selectallMissButton.setEnabled(true);
            deselectallMissButton.setEnabled(true);
        }else{
            selectallMissButton.setEnabled(false);
            deselectallMissButton.setEnabled(false);
        }

    }

    /**
     * Works because the groups combo allows no null selection and is always set to an Integer id,
     * 0 meaning all groups.
     */
    private int getSelectedGroup(){
        return (Integer) groupsCombo.getValue();
    }

    private int getSelectedStudent(){
        return (Integer) studentsCombo.getValue();
    }

    /**
     * Sets the range to the whole current month. For example, on any day in March: day 1 gives
     * March 1, adding one month gives April 1, and subtracting a day gives March 31. In February
     * of a leap year the end is February 29.
     */
    private void refreshDates(){

        Logger.log("JustifyMissesLayout.refreshDates()");

        Calendar c1 = Calendar.getInstance();
        c1.set(Calendar.DAY_OF_MONTH, 1);
        startDate.setValue(c1.getTime());
        c1.add(Calendar.MONTH, 1);
        c1.add(Calendar.DAY_OF_MONTH, -1);
        endDate.setValue(c1.getTime());
    }

    /**
     * Sets the option to the by-term caption; refreshLayout then enables the terms combo with
     * setEnabledTerm(true).
     */
    private void refreshOptions(){

        Logger.log("JustifyMissesLayout.refreshOptions()");

        option.setValue(locale.getString("JUSTIFIEDMISSESLAYOUT_OPTIONBYTERM_CAPTION"));
    }

    /**
     * Item 0 is always first and stands for all groups; the real group ids follow in the order
     * storage returns them. In admin mode every group is listed, otherwise only those storage
     * returns for app.user.
     */
    private void refreshGroupsCombo(){

        Logger.log("JustifyMissesLayout.refreshGroupsCombo()");

        Collection<Group> collection;

        if (adminmode){
            collection=storage.allGroups();
        }
        else{
            collection=storage.allGroups(app.user);
        }

        Iterator<Group> it;
        Group group;
        Item itemGroup;

        IndexedContainer ic=new IndexedContainer();
            ic.addContainerProperty("namegroup", String.class, null);

        it=collection.iterator();
        // Id 0 is what getSelectedGroup returns for "all", and refreshMiss treats 0 as no group
        // filter.
        itemGroup=ic.addItem(Integer.valueOf(0));
        itemGroup.getItemProperty("namegroup").setValue(locale.getString("REPORTSLAYOUT_LOADTERMS_ALLGROUPS"));
        while (it.hasNext()){
            group=it.next();
            itemGroup=ic.addItem(group.getID());
            itemGroup.getItemProperty("namegroup").setValue(group.getName());
        }

        groupsCombo.setContainerDataSource(ic);
        groupsCombo.setItemCaptionPropertyId("namegroup");
        // Selecting 0 fires the groups listener, but refreshLayout's loading flag makes it return
        // at once.
        groupsCombo.setValue(0);
    }

    /**
     * Rebuilds the students list for the given group id, which is 0 when all groups are selected;
     * outside admin mode storage also gets the current user's id. Item 0 is the "all students"
     * entry.
     */
    private void refreshStudentsCombo(int idgroup){

        Logger.log("JustifyMissesLayout.refreshStudentsCombo()");

        Collection<Student> collection;

        if (adminmode){
            collection=storage.getStudentsCollection(idgroup);
        }
        else {
            collection=storage.getStudentsCollection(idgroup,app.user.getID());
        }

        Iterator<Student> it;
        Student student;
        Item itemStudent;

        IndexedContainer ic=new IndexedContainer();
            ic.addContainerProperty("fullname", String.class, null);

        it=collection.iterator();
        itemStudent=ic.addItem(Integer.valueOf(0));
        itemStudent.getItemProperty("fullname").setValue(locale.getString("JUSTIFIEDMISSESLAYOUT_REFRESHSTUDENTSCOMBOBOX_ALLSTUDENTS"));
        while (it.hasNext()){
            student=it.next();
            itemStudent=ic.addItem(student.getID());
            itemStudent.getItemProperty("fullname").setValue(student.getFullName());
        }

        studentsCombo.setContainerDataSource(ic);
        studentsCombo.setItemCaptionPropertyId("fullname");
        // The group listener mutes the loading flag around this call, so resetting to 0 here does
        // not start a second reload.
        studentsCombo.setValue(0);
    }

    /**
     * Terms are the same for every user, since this list ignores admin mode. Each item keeps the
     * term's name as its caption and its start and end dates for refreshMiss.
     */
    private void refreshTermsCombo(){

        Logger.log("JustifyMissesLayout.refreshTermsCombo()");

        Collection<Term> collection=storage.allTerms();

        Iterator<Term> it;
        Term term;
        Item itemTerm;

        IndexedContainer ic=new IndexedContainer();
            ic.addContainerProperty("term", String.class, null);
            ic.addContainerProperty("start", Date.class, null);
            ic.addContainerProperty("end", Date.class, null);

        // The "all terms" entry gets id 0 and the widest dates so that term mode still covers
        // every record when no term is chosen.
        itemTerm=ic.addItem(Integer.valueOf(0));
        itemTerm.getItemProperty("term").setValue(locale.getString("REPORTSLAYOUT_LOADTERMS_ALLTERMS"));
        itemTerm.getItemProperty("start").setValue(Constants.MIN_DATE);
        itemTerm.getItemProperty("end").setValue(Constants.MAX_DATE);

        it=collection.iterator();
        while (it.hasNext()){
            term=it.next();
            itemTerm=ic.addItem(term.getID());
            itemTerm.getItemProperty("term").setValue(term.getName());
            itemTerm.getItemProperty("start").setValue(term.getStart());
            itemTerm.getItemProperty("end").setValue(term.getEnd());
        }

        termsCombo.setContainerDataSource(ic);
        termsCombo.setItemCaptionPropertyId("term");
        // Selecting 0 fires the terms listener, which does nothing while refreshLayout holds the
        // loading flag.
        termsCombo.setValue(0);
    }
}
