// Stand-in for the Kingdee Cosmic platform: base of form and entity metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
