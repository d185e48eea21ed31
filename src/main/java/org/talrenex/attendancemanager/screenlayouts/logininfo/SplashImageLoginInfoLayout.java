package org.talrenex.attendancemanager.screenlayouts.logininfo;

import com.vaadin.terminal.ClassResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.VerticalLayout;

public class SplashImageLoginInfoLayout extends VerticalLayout {
  
  @Override
  public void attach () {
    super.attach();
    // The layout is built on the first attach only; attaching it again keeps it as it is.
    if (getComponentCount() > 0)
      return;
    // getApplication() is null until attach, so the class resource is built here rather than in a
    // constructor.
    Embedded eSplash = new Embedded("", 
        new ClassResource("screenlayouts/logininfo/splashimage.png", getApplication()));
    addComponent(eSplash);
    setComponentAlignment(eSplash, Alignment.MIDDLE_CENTER);
  }
}
