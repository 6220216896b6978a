// Stand-in for the Kingdee Cosmic platform: receives property editor button clicks of a designer.
package kd.bos.form.control.events;

public interface PropertyListener {
    void click(PropertyEvent e);

    void getPropertyAlias(PropertyEvent e);
}
