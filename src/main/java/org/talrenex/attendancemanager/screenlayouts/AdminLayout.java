/*
 * Builds the administrator screen as one full-size tab sheet of management panels and refreshes
 * some of those panels when their tab is selected. Most panels are created with the object, but
 * the tabs are added only by initLayout, which attach runs on the first attach. Tab selection
 * events come back to this object, which matches the selected tab's caption against the same
 * localized strings used to label the tabs. Captions must therefore stay distinct for the right
 * panel to be refreshed.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;
import org.talrenex.attendancemanager.core.Logger;

@SuppressWarnings("serial")
public class AdminLayout extends VerticalLayout implements TabSheet.SelectedTabChangeListener{
	
	private TabSheet tabsTabSheet  = new TabSheet();	
	
	private TeacherMainLayout teachermainlayout = new TeacherMainLayout(true);	
	private ClassblockManagerLayout classblockmanagerlayout = new ClassblockManagerLayout();	
	private GroupManagerLayout groupmanagerlayout = new GroupManagerLayout();	
	private TeachersManagerLayout teachermanagerlayout = new TeachersManagerLayout();
	private StudentsManagerLayout studentmanagerlayout = new StudentsManagerLayout();
	/**
	 * Stays null until initLayout builds it, so selectedTabChange can only reach it after its tab
	 * exists.
	 */
	private JustifyMissesLayout justifymisseslayout = null;
	private TermManagerLayout termmanagerlayout = new TermManagerLayout();
	private SubjectManagerLayout subjectmanagerlayout = new SubjectManagerLayout();
	private ReportLayout reportlayout = new ReportLayout();
	private MessageLayout messageslayout = new MessageLayout(true);		
	private NotifierEmailSmsLayout notifierlayout = new NotifierEmailSmsLayout(true);
		
	/**
	 * The bundle reference is read once, when the object is created, so later captions and caption
	 * comparisons all use this same bundle even if the application's static field is reassigned.
	 */
	private ResourceBundle locale=AttendancemanagerApplication.locale;	
	
	
	private void initLayout() {
		// Registering this object means every selection change on the tab sheet is routed through
		// selectedTabChange.
		tabsTabSheet.addListener(this);
		
		TabSheet.Tab tab =tabsTabSheet.addTab(teachermainlayout, locale.getString("ADMINLAYOUT_TEACHERMAINTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_TEACHERMAINTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/house.png"));
		
		tab =tabsTabSheet.addTab(studentmanagerlayout, locale.getString("ADMINLAYOUT_STUDENTSMANAGERTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_STUDENTSMANAGERTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/user.png"));
		
		tab =tabsTabSheet.addTab(groupmanagerlayout, locale.getString("ADMINLAYOUT_GROUPMANAGERTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_GROUPMANAGERTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/group.png"));

		tab =tabsTabSheet.addTab(teachermanagerlayout, locale.getString("ADMINLAYOUT_TEACHERSMANAGERTAB_CAPTION"), null);	
		tab.setDescription(locale.getString("ADMINLAYOUT_TEACHERSMANAGERTAB_DESCRIPTION"));	
		tab.setIcon(new ThemeResource("img/user_gray.png"));
		
		tab =tabsTabSheet.addTab(termmanagerlayout, locale.getString("ADMINLAYOUT_TERMSMANAGERTAB_CAPTION"), null);		
		tab.setDescription(locale.getString("ADMINLAYOUT_TERMSMANAGERTAB_DESCRIPTION"));	
		tab.setIcon(new ThemeResource("img/date.png"));

		tab =tabsTabSheet.addTab(subjectmanagerlayout, locale.getString("ADMINLAYOUT_SUBJECTSMANAGERTAB_CAPTION"), null);
        tab.setDescription(locale.getString("ADMINLAYOUT_SUBJECTSMANAGERTAB_DESCRIPTION"));
        tab.setIcon(new ThemeResource("img/book.png"));
		
		tab =tabsTabSheet.addTab(classblockmanagerlayout, locale.getString("ADMINLAYOUT_CLASSBLOCKMANAGERTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_CLASSBLOCKMANAGERTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/clock.png"));

		Logger.log("AdminLayout: Build JustifyMissesLayout");		
		justifymisseslayout = new JustifyMissesLayout(true);
      	tab =tabsTabSheet.addTab(justifymisseslayout, locale.getString("ADMINLAYOUT_JUSTIFYMANAGERTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_JUSTIFYMANAGERTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/flag_yellow.png"));		
		
		tab =tabsTabSheet.addTab(reportlayout, locale.getString("ADMINLAYOUT_REPORTSTAB_CAPTION"), null);		
		tab.setDescription(locale.getString("ADMINLAYOUT_REPORTSTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/report.png"));

		// This panel is held only in a local variable, so selectedTabChange has no reference to it
		// and never refreshes it.
		CommunicationLayout communicationLayout = new CommunicationLayout(true);
		tab =tabsTabSheet.addTab(communicationLayout, locale.getString("ADMINLAYOUT_MESSAGESTAB_CAPTION"), null);	
		tab.setDescription(locale.getString("ADMINLAYOUT_MESSAGESMANAGERTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/email.png"));		

		tab =tabsTabSheet.addTab(notifierlayout, locale.getString("ADMINLAYOUT_NOTIFIERSMSEMAILTAB_CAPTION"), null);
		tab.setDescription(locale.getString("ADMINLAYOUT_NOTIFIERSMSEMAILTAB_DESCRIPTION"));
		tab.setIcon(new ThemeResource("img/bell.png"));
						
		// Both this layout and the tab sheet take the full size, and together with the expand
		// ratio set in attach the tab sheet fills the available area.
		setSizeFull();
		tabsTabSheet.setSizeFull();
	}
	
	
	
	@Override
	public void attach()
	{
		super.attach();
		// The layout is built on the first attach only; attaching it again keeps it as it is.
		if (getComponentCount() > 0)
			return;
		// The tabs are filled in before the tab sheet is added to this layout.
		initLayout();
				
		addComponent(tabsTabSheet);
	    setExpandRatio(tabsTabSheet, 1);
		
		setSpacing(true);				
	}

	@Override
	public void selectedTabChange(TabSheet.SelectedTabChangeEvent event) 
	{
		TabSheet tabsheet = event.getTabSheet();
		// getSelectedTab returns the selected component, and getTab maps it back to its Tab so the
		// caption can be read; a null Tab skips every refresh.
		TabSheet.Tab tab = tabsheet.getTab(tabsheet.getSelectedTab());
		
		if (tab != null)
		{
			// Tabs are told apart by caption text. For example, choosing the students tab fails
			// the first two tests, matches the third and refreshes studentmanagerlayout. Tabs such
			// as reports match no test and are not refreshed. If two tabs shared a caption, the
			// earlier test would always win.
			if (tab.getCaption().equals(locale.getString("ADMINLAYOUT_CLASSBLOCKMANAGERTAB_CAPTION")))
			{
				classblockmanagerlayout.refreshLayout();
			}
			else if (tab.getCaption().equals(locale.getString("ADMINLAYOUT_GROUPMANAGERTAB_CAPTION")))
			{
				groupmanagerlayout.refreshLayout();			
			}
			else if (tab.getCaption().equals(locale.getString("ADMINLAYOUT_STUDENTSMANAGERTAB_CAPTION")))
			{
				studentmanagerlayout.refreshLayout();
			}
			else if (tab.getCaption().equals(locale.getString("ADMINLAYOUT_JUSTIFYMANAGERTAB_CAPTION")))
			{
		      	// The loading flag is set before the refresh.
		      	justifymisseslayout.setLoading(true);
		      	justifymisseslayout.refreshLayout();
		      	
			}
		}  
	  
	}
	
}
