// Stand-in for the Kingdee Cosmic platform: one result (process variable) of a workflow node.
package kd.bos.nocode.ext.metadata.wf.nodes.automicro;

import java.util.HashMap;
import java.util.Map;

public class OutParam {
    private String number;
    private String name;
    private String type;
    private Map<String, Object> option = new HashMap<>();
    private String assignment;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Map<String, Object> getOption() { return option; }
    public void setOption(Map<String, Object> option) { this.option = option; }
    /** The fields this result updates, comma separated. */
    public String getAssignment() { return assignment; }
    public void setAssignment(String assignment) { this.assignment = assignment; }
}
