// Stand-in for the Kingdee Cosmic platform: listens to tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
