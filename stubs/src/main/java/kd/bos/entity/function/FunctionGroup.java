// Stand-in for the Kingdee Cosmic platform: a group of expression functions.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {
    private String id;
    private LocaleString name;
    private int seq;
    private boolean visible = true;
    private boolean expend;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
}
