// Stand-in for the Kingdee Cosmic platform: listens to shortcut keys.
package kd.bos.form.control.events;

public interface ShortCutKeyListener {
    void keyDown(KeyPressArgs keys);
}
