// Stand-in for the Kingdee Cosmic platform: what happened on a designer bar item.
package kd.bos.form.control.events;

public enum DesignerBarAction {
    Click, Select
}
