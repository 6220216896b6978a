// Stand-in for the Kingdee Cosmic platform: a name, its value and the value's type caption.
package kd.bos.nocode.restapi.common.util;

public class NameValueTypePair {
    private final String name;
    private final String value;
    private final String type;

    public NameValueTypePair(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
