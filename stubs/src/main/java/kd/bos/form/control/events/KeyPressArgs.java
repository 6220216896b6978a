// Stand-in for the Kingdee Cosmic platform: a shortcut key pressed on the client.
package kd.bos.form.control.events;

import java.util.EventObject;

public class KeyPressArgs extends EventObject {
    private final boolean ctrlKey;
    private final int keyCode;

    public KeyPressArgs(Object source, boolean ctrlKey, int keyCode) {
        super(source);
        this.ctrlKey = ctrlKey;
        this.keyCode = keyCode;
    }

    public boolean isCtrlKey() {
        return ctrlKey;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
