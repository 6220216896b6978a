// Stand-in for the Kingdee Cosmic platform: participants given by orgs (all members, or the managers).
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.Map;

public class OrgRelation {
    private Map<String, Object[]> all;
    private Map<String, Object[]> manager;

    public Map<String, Object[]> getAll() { return all; }
    public void setAll(Map<String, Object[]> all) { this.all = all; }
    public Map<String, Object[]> getManager() { return manager; }
    public void setManager(Map<String, Object[]> manager) { this.manager = manager; }
}
