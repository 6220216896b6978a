// Stand-in for the Kingdee Cosmic platform: kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaType {
    Form(0);

    private final int value;

    MetaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
