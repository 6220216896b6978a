// Stand-in for the Kingdee Cosmic platform: when a timed process fires.
package kd.bos.nocode.entity;

import java.util.List;

import kd.bos.nocode.constant.LoopTypeEnum;

public class WfTriggerTime {
    private LoopTypeEnum loopTypeEnum;
    private List<String> date;
    private String time;

    public LoopTypeEnum getLoopTypeEnum() { return loopTypeEnum; }
    public void setLoopTypeEnum(LoopTypeEnum loopTypeEnum) { this.loopTypeEnum = loopTypeEnum; }
    public List<String> getDate() { return date; }
    public void setDate(List<String> date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
}
