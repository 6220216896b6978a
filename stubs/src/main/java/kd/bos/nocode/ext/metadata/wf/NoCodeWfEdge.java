// Stand-in for the Kingdee Cosmic platform: an edge of a no-code workflow model.
package kd.bos.nocode.ext.metadata.wf;

public class NoCodeWfEdge extends NoCodeWfGraphCell {
    private String source;
    private String target;

    public String getSource() { return source; }
    public void setSource(String source) { this.source = source; }
    public String getTarget() { return target; }
    public void setTarget(String target) { this.target = target; }
}
