// Stand-in for the Kingdee Cosmic platform: participants given by user fields (the users, or their superiors).
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.Map;

public class PersonRelation {
    private Map<String, Object[]> oneself;
    private Map<String, Object[]> superior;

    public Map<String, Object[]> getOneself() { return oneself; }
    public void setOneself(Map<String, Object[]> oneself) { this.oneself = oneself; }
    public Map<String, Object[]> getSuperior() { return superior; }
    public void setSuperior(Map<String, Object[]> superior) { this.superior = superior; }
}
