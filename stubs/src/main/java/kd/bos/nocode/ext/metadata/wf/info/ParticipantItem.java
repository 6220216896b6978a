// Stand-in for the Kingdee Cosmic platform: one participant chosen in the designer (user, org, role or node field).
package kd.bos.nocode.ext.metadata.wf.info;

public class ParticipantItem {
    private String id;
    private String menuId;
    private String menuType;
    private String formNumber;
    private String name;
    private boolean valid = true;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMenuId() { return menuId; }
    public void setMenuId(String menuId) { this.menuId = menuId; }
    /** user, org, org_manager, appRole or node. */
    public String getMenuType() { return menuType; }
    public void setMenuType(String menuType) { this.menuType = menuType; }
    public String getFormNumber() { return formNumber; }
    public void setFormNumber(String formNumber) { this.formNumber = formNumber; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isValid() { return valid; }
    public void setValid(boolean valid) { this.valid = valid; }
}
