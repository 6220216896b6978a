// Stand-in for the Kingdee Cosmic platform: one column (field) of a form as the designers show it.
package kd.bos.nocode.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShowColumnInfo {
    private String id;
    private String caption;
    private String type;
    private String typeCaption;
    private boolean visible;
    private Map<String, Object> option = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeCaption() {
        return typeCaption;
    }

    public void setTypeCaption(String typeCaption) {
        this.typeCaption = typeCaption;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
