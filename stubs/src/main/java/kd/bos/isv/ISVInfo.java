// Stand-in for the Kingdee Cosmic platform: the current ISV (developer) identity.
package kd.bos.isv;

public class ISVInfo {
    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
