// Stand-in for the Kingdee Cosmic platform: kinds of metadata log entries.
package kd.bos.metadata.dao;

public enum MetaLogType {
    FormDesign(1);

    private final int value;

    MetaLogType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
