/*
 * A named tree node with an optional text value. A node is a section, which holds children, an
 * assignment, which is a leaf pairing a key with a value, or a root, which only groups the top
 * level sections of a parsed text. Values are addressed by dotted paths below a node: in
 * "datum{width}.value" the segment datum{width} is the child section named datum whose value is
 * width, and the last segment names an assignment. setValue creates the sections and the
 * assignment a path needs; getValue gives null (or the default) when any part is missing.
 * toString gives the node as PTF text.
 */
package com.torrazo.utilities.altNode;

import com.torrazo.entityinterfaces.IElement;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class AltNode {

    public static final int KIND_SECTION = 1;
    public static final int KIND_ASSIGNMENT = 2;
    public static final int KIND_ROOT = 4;

    private final String name;
    private String value;
    private final int kind;
    private final List<AltNode> children = new ArrayList<AltNode>();

    public AltNode(String name) {
        this(name, null);
    }

    public AltNode(String name, String value) {
        this(name, value, KIND_SECTION);
    }

    AltNode(String name, String value, int kind) {
        this.name = name;
        this.value = value;
        this.kind = kind;
    }

    static AltNode createRoot() {
        return new AltNode("", null, KIND_ROOT);
    }

    static AltNode createAssignment(String name, String value) {
        return new AltNode(name, value, KIND_ASSIGNMENT);
    }

    /**
     * The element's own tree, from its toAltNode.
     */
    public static AltNode toAltNode(IElement element) {
        return element.toAltNode();
    }

    public String getName() {
        return name;
    }

    public int getKind() {
        return kind;
    }

    public String getValue() {
        return value;
    }

    void setOwnValue(String newValue) {
        value = newValue;
    }

    public void addChild(AltNode child) {
        children.add(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public AltNode getChild(int index) {
        return children.get(index);
    }

    public List<AltNode> getChildren() {
        return new ArrayList<AltNode>(children);
    }

    public AltNode[] getChildren(String childName) {
        return getChildren(new String[]{childName});
    }

    /**
     * The children whose name is any of the given names, in order.
     */
    public AltNode[] getChildren(String[] names) {
        List<String> wanted = Arrays.asList(names);
        List<AltNode> result = new ArrayList<AltNode>();
        for (AltNode child : children) {
            if (wanted.contains(child.name)) {
                result.add(child);
            }
        }
        return result.toArray(new AltNode[0]);
    }

    public String getValue(String path) {
        AltNode node = find(path, false);
        return node == null ? null : node.value;
    }

    public String getValue(String path, String defaultValue) {
        String result = getValue(path);
        return result == null ? defaultValue : result;
    }

    /**
     * The value read as a number; missing or unreadable values give the default.
     */
    public int getValueInt(String path, int defaultValue) {
        try {
            return AltString.stringToInt(getValue(path));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getValueBoolean(String path, boolean defaultValue) {
        String s = getValue(path);
        return s == null ? defaultValue : AltString.stringToBoolean(s);
    }

    public void setValue(String path, String newValue) {
        find(path, true).value = newValue;
    }

    public void setValue(String path, int newValue) {
        setValue(path, Integer.toString(newValue));
    }

    public void setValue(String path, long newValue) {
        setValue(path, Long.toString(newValue));
    }

    /**
     * Written as 1 or 0.
     */
    public void setValue(String path, boolean newValue) {
        setValue(path, newValue ? "1" : "0");
    }

    /**
     * Walks the path; with create set, missing sections and the final assignment are added.
     */
    private AltNode find(String path, boolean create) {
        List<String> segments = splitPath(path);
        AltNode node = this;
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            boolean last = i == segments.size() - 1;
            String childName = segment;
            String childValue = null;
            int brace = segment.indexOf('{');
            if (brace >= 0 && segment.endsWith("}")) {
                childName = segment.substring(0, brace);
                childValue = segment.substring(brace + 1, segment.length() - 1);
            }
            AltNode next = null;
            for (AltNode child : node.children) {
                if (child.name.equals(childName) && (childValue == null || childValue.equals(child.value))) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                if (!create) {
                    return null;
                }
                next = (last && childValue == null) ? createAssignment(childName, null) : new AltNode(childName, childValue);
                node.children.add(next);
            }
            node = next;
        }
        return node;
    }

    /**
     * Splits at dots that are not inside braces: "a{x.y}.b" gives a{x.y} and b.
     */
    private static List<String> splitPath(String path) {
        List<String> result = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
            } else if (c == '.' && depth == 0) {
                result.add(path.substring(start, i));
                start = i + 1;
            }
        }
        result.add(path.substring(start));
        return result;
    }

    /**
     * Two nodes are equal when their kind, name, value and children are equal, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AltNode)) {
            return false;
        }
        AltNode other = (AltNode) o;
        return kind == other.kind && name.equals(other.name) && Objects.equals(value, other.value)
            && children.equals(other.children);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, name, value, children);
    }

    @Override
    public String toString() {
        return AltNodePTF.toPTFString(this);
    }

    /**
     * Appends sections and assignments below a node, keeping track of the open sections.
     */
    public static class Builder {
        private final List<AltNode> open = new ArrayList<AltNode>();

        public Builder(AltNode top) {
            open.add(top);
        }

        private AltNode current() {
            return open.get(open.size() - 1);
        }

        public void beginSection(String sectionName) {
            beginSection(sectionName, null);
        }

        public void beginSection(String sectionName, String sectionValue) {
            AltNode section = new AltNode(sectionName, sectionValue);
            current().addChild(section);
            open.add(section);
        }

        /**
         * Closes the innermost open section; the top node itself is never closed.
         */
        public void endSection() {
            if (open.size() > 1) {
                open.remove(open.size() - 1);
            }
        }

        public void addAssignment(String key, String assignedValue) {
            current().addChild(createAssignment(key, assignedValue));
        }

        public void addAssignment(String key, int assignedValue) {
            addAssignment(key, Integer.toString(assignedValue));
        }

        public void addAssignment(String key, long assignedValue) {
            addAssignment(key, Long.toString(assignedValue));
        }

        public void addAssignment(String key, boolean assignedValue) {
            addAssignment(key, assignedValue ? "1" : "0");
        }
    }
}
