// Stand-in for the Kingdee Cosmic platform: a notification node.
package kd.bos.nocode.ext.metadata.wf.nodes;

import kd.bos.nocode.ext.metadata.wf.NoCodeWfNode;
import kd.bos.nocode.ext.metadata.wf.info.ParticipantInfo;

public class NoCodeWfNodeNotify extends NoCodeWfNode {
    private String content;
    private String notifytype;
    private String phones;
    private String emails;
    private ParticipantInfo receiver;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    /** Message channels, comma separated. */
    public String getNotifytype() { return notifytype; }
    public void setNotifytype(String notifytype) { this.notifytype = notifytype; }
    public String getPhones() { return phones; }
    public void setPhones(String phones) { this.phones = phones; }
    public String getEmails() { return emails; }
    public void setEmails(String emails) { this.emails = emails; }
    public ParticipantInfo getReceiver() { return receiver; }
    public void setReceiver(ParticipantInfo receiver) { this.receiver = receiver; }
}
