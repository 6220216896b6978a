// Stand-in for the Kingdee Cosmic platform: a node of a picker tree.
package kd.bos.nocode.utils;

import java.util.List;

public class NoCodeTreeNode {
    private final String name;
    private final String value;
    private final String parent;
    private final List<NoCodeTreeNode> children;
    private boolean selectable = true;

    public NoCodeTreeNode(String name, String value, String parent, List<NoCodeTreeNode> children) {
        this.name = name;
        this.value = value;
        this.parent = parent;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getParent() {
        return parent;
    }

    public List<NoCodeTreeNode> getChildren() {
        return children;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }
}
