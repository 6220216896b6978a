// Stand-in for the Kingdee Cosmic platform: a tab selected on the client.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    public TabSelectEvent(Object source) {
        super(source);
    }
}
