// Stand-in for the Kingdee Cosmic platform: when a timer-started workflow fires (days and a time of day).
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.List;

public class TriggerTime {
    private List<String> date;
    private String time;

    public List<String> getDate() { return date; }
    public void setDate(List<String> date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
