// Stand-in for the Kingdee Cosmic platform: an optional message of an approval node.
package kd.bos.nocode.ext.metadata.wf.info;

public class MsgItem {
    private boolean check;
    private String content;

    public boolean isCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
}
