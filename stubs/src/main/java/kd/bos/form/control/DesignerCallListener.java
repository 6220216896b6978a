// Stand-in for the Kingdee Cosmic platform: listens to calls a designer client makes to the server.
package kd.bos.form.control;

import kd.bos.form.control.events.DesignerCallEvent;

public interface DesignerCallListener {
    void doCall(DesignerCallEvent e);
}
