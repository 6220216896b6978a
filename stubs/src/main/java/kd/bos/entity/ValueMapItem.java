// Stand-in for the Kingdee Cosmic platform: one item of a combo field.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private String value;
    private LocaleString name;
    private boolean itemVisible = true;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public boolean isItemVisible() { return itemVisible; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }
}
