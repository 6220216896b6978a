// Stand-in for the Kingdee Cosmic platform: listens to control clicks.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void click(EventObject evt) {
    }
}
