// Stand-in for the Kingdee Cosmic platform: the participants of an approval, input or notify node.
package kd.bos.nocode.ext.metadata.wf.info;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class ParticipantInfo {
    private List<ParticipantItem> sourceData = new ArrayList<>();
    private String[] person;
    private String[] appRole;
    private PersonRelation personRelation;
    private OrgRelation orgRelation;

    /** The items as chosen in the designer; the other members are derived from them. */
    public List<ParticipantItem> getSourceData() { return sourceData; }
    public void setSourceData(List<ParticipantItem> sourceData) { this.sourceData = sourceData; }
    public String[] getPerson() { return person; }
    public void setPerson(String[] person) { this.person = person; }
    public String[] getAppRole() { return appRole; }
    public void setAppRole(String[] appRole) { this.appRole = appRole; }
    public PersonRelation getPersonRelation() { return personRelation; }
    public void setPersonRelation(PersonRelation personRelation) { this.personRelation = personRelation; }
    public OrgRelation getOrgRelation() { return orgRelation; }
    public void setOrgRelation(OrgRelation orgRelation) { this.orgRelation = orgRelation; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ParticipantInfo && JSON.toJSONString(this).equals(JSON.toJSONString(o));
    }

    @Override
    public int hashCode() {
        return JSON.toJSONString(this).hashCode();
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
