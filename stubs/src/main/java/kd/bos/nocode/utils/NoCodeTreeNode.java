// Stand-in for the Kingdee Cosmic platform: a node of a picker tree (apps, then their forms).
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.List;

public class NoCodeTreeNode {
    private final String value;
    private final String text;
    private final List<NoCodeTreeNode> children = new ArrayList<>();

    public NoCodeTreeNode(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }

    public List<NoCodeTreeNode> getChildren() {
        return children;
    }
}
