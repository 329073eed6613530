/*
 * Holds a server line group together with client-only fields that let one list hold both group
 * rows and line rows. A group row has clientParentZ set and is expanded or collapsed through
 * clientExpandZ. A line row under an expanded group carries its line in clientLineZ.
 */
package cc.dorledex.major1.entity;

/**
 * A line group from the server. In the line list a group row has clientParentZ set; a line row
 * of an expanded group carries its line in clientLineZ.
 */
public class GroupLine {

    private int groupId;
    private String groupName;
    private String groupDesc;
    private String iconUrl;

    // 客户端字段
    private VpnLine clientLineZ;
    /**
     * Tracks whether a group row is currently expanded; it is never sent by the server.
     */
    private boolean clientExpandZ;
    /**
     * Tells a group header row from a line row; it defaults to false.
     */
    private boolean clientParentZ;

    public int getGroupId() {
        return groupId;
    }

    /**
     * Lets client code give an id to rows it creates itself, such as line rows.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDesc() {
        return groupDesc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public VpnLine getClientLineZ() {
        return clientLineZ;
    }

    /**
     * Set on line rows only; it stays null on group rows.
     */
    public void setClientLineZ(VpnLine clientLineZ) {
        this.clientLineZ = clientLineZ;
    }

    public boolean isClientExpandZ() {
        return clientExpandZ;
    }

    public void setClientExpandZ(boolean clientExpandZ) {
        this.clientExpandZ = clientExpandZ;
    }

    public boolean isClientParentZ() {
        return clientParentZ;
    }

    public void setClientParentZ(boolean clientParentZ) {
        this.clientParentZ = clientParentZ;
    }
}
