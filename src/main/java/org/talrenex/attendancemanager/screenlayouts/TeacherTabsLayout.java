/*
 * Builds a full-size tab sheet for the teacher screen, with a main tab and a reports tab always,
 * plus justification, messages and notification tabs only when storage reports the current user as
 * a tutor. All building happens on the first attach: attach stores the application, initLayout
 * fills the sheet, and then the sheet is added and expanded.
 */
package org.talrenex.attendancemanager.screenlayouts;

import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.util.ResourceBundle;

import org.talrenex.attendancemanager.AttendancemanagerApplication;

public class TeacherTabsLayout extends VerticalLayout {
  /**
   * Stays null until the first attach, so it serves as the built-once flag and also supplies the
   * user checked for tutor tabs.
   */
  private AttendancemanagerApplication app = null;
  
  private TabSheet tabsTabSheet = new TabSheet ();
  private TeacherMainLayout teacherMainLayout = new TeacherMainLayout();
  private ReportLayout reportLayout = new ReportLayout();
  /**
   * Read once at construction from the application's static bundle; every caption and description
   * below is looked up in it.
   */
  private ResourceBundle locale = AttendancemanagerApplication.locale;
  
  private void initLayout () {
    tabsTabSheet.setSizeFull();
    
    //Teacher main
    TabSheet.Tab tab = tabsTabSheet.addTab(teacherMainLayout, 
        locale.getString("ADMINLAYOUT_TEACHERMAINTAB_CAPTION"), 
        new ThemeResource("img/house.png"));
    tab.setDescription(locale.getString("ADMINLAYOUT_TEACHERMAINTAB_DESCRIPTION"));
    
    //Reports
    tab = tabsTabSheet.addTab(reportLayout, 
        locale.getString("ADMINLAYOUT_REPORTSTAB_CAPTION"), 
        new ThemeResource("img/report.png"));
    tab.setDescription(locale.getString("ADMINLAYOUT_REPORTSTAB_DESCRIPTION"));
    
    //Tutor tabs: Justifications manager, Messages manager...
    if (AttendancemanagerApplication.storage.isTutor(app.user)) {
      //Justifications manager
      JustifyMissesLayout justifyMissesLayout = new JustifyMissesLayout();
      // The icon is passed as null and set just after, which gives the tab the same icon as
      // passing it here.
      tab = tabsTabSheet.addTab(justifyMissesLayout, 
          locale.getString("ADMINLAYOUT_JUSTIFYMANAGERTAB_CAPTION"), null);
      tab.setDescription(locale.getString("ADMINLAYOUT_JUSTIFYMANAGERTAB_DESCRIPTION"));
      tab.setIcon(new ThemeResource("img/flag_yellow.png"));
      
      //Messages manager
      CommunicationLayout communicationLayout = new CommunicationLayout();
      tab = tabsTabSheet.addTab(communicationLayout, 
          locale.getString("ADMINLAYOUT_MESSAGESTAB_CAPTION"), null);
      tab.setDescription(locale.getString("ADMINLAYOUT_MESSAGESMANAGERTAB_DESCRIPTION"));
      tab.setIcon(new ThemeResource("img/email.png"));
      
      //Notifications
      NotifierEmailSmsLayout notifierEmailSmsLayout = 
          new NotifierEmailSmsLayout(false);
      tab = tabsTabSheet.addTab(notifierEmailSmsLayout, 
          locale.getString("ADMINLAYOUT_NOTIFIERSMSEMAILTAB_CAPTION"), null);
      tab.setDescription(locale.getString("ADMINLAYOUT_NOTIFIERSMSEMAILTAB_DESCRIPTION"));
      tab.setIcon(new ThemeResource("img/bell.png"));
    }
    
    //Final
    setSizeFull();
    tabsTabSheet.setSizeFull();
  }
  
  @Override
  public void attach () {
    // Called first so getApplication returns the owning application before it is cast below.
    super.attach();
    // The layout is built on the first attach only; attaching it again keeps it as it is.
    if (app != null)
      return;
    this.app = (AttendancemanagerApplication)getApplication();
    
    initLayout();
    
    addComponent(tabsTabSheet);
    // A ratio of 1 gives the tab sheet all spare vertical space in this layout.
    setExpandRatio(tabsTabSheet, 1f);
    
    this.setSpacing(true);
  }
}
