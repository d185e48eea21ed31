package org.talrenex.attendancemanager.screenlayouts.logininfo;

import com.vaadin.terminal.ClassResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.VerticalLayout;

public class SplashImageLoginInfoLayout extends VerticalLayout {
  
  @Override
  public void attach () {
    // getApplication() is null until attach, so the class resource is built here rather than in a
    // constructor.
    Embedded eSplash = new Embedded("", 
        new ClassResource("screenlayouts/logininfo/splashimage.png", getApplication()));
    addComponent(eSplash);
    setComponentAlignment(eSplash, Alignment.MIDDLE_CENTER);
  }
}
