// Stand-in for the Kingdee Cosmic platform: a column offered by a field picker.
package kd.bos.nocode.utils;

import java.util.HashMap;
import java.util.Map;

public class ShowColumnInfo {
    private String id;
    private String caption;
    private String type;
    private String typeCaption;
    private boolean visible;
    private final Map<String, Object> option = new HashMap<>();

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
