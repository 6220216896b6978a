// Stand-in for the Kingdee Cosmic platform: listens to clicks on a designer's bar.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerBarEvent;

public interface DesignerBarListener {
    void designerBarClick(DesignerBarEvent e);
}
