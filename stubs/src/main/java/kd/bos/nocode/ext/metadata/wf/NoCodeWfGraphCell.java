// Stand-in for the Kingdee Cosmic platform: one cell (node or edge) of a no-code workflow model.
package kd.bos.nocode.ext.metadata.wf;

import java.util.Map;

public class NoCodeWfGraphCell {
    private String id;
    private String parentId;
    /** The cell's map as read, so properties this bean does not know are written back unchanged. */
    private transient Map<String, Object> read;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }

    Map<String, Object> read() { return read; }
    void read(Map<String, Object> map) { this.read = map; }
}
