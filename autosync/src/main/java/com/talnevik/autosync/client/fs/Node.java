/*
 * Tree of directory names in which each node links to its parent and holds a child list. The list
 * is created on the first addChild and sorted by name when read. isLoaded only reports whether
 * that list exists, so a node that never got a child never counts as loaded. Ordering and equality
 * compare names only.
 */
package com.talnevik.autosync.client.fs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Node implements Comparable<Node> {

    final String name;
    final Node parent;

    private List<Node> children;
    private boolean sorted;

    Node(String name, Node parent) {
        this.name = name;
        this.parent = parent;
    }

    void addChild(Node node) {
        if (children == null) children = new ArrayList<>();
        sorted = false;
        children.add(node);
    }

    boolean isLoaded() {
        return children != null;
    }

    Iterable<Node> children() {
        // Sorts the live list in place by name and hands it out, so indexes used by childAt follow
        // this sorted order.
        if (!sorted) Collections.sort(children);
        return children;
    }

    public boolean hasChild(int index) {
        return children != null && children.size() > index;
    }

    /**
     * Call only after hasChild(index) returned true; an unloaded node has no list to index.
     */
    Node childAt(int index) {
        return children.get(index);
    }

    Node[] childArray() {
        if (children == null) return new Node[0];

        Node[] nodes = new Node[children.size()];
        int i = 0;
        for (Node node : children())
            nodes[i++] = node;

        return nodes;
    }

    String[] names() {
        if (children == null) return new String[0];

        String[] ss = new String[children.size()];
        int i = 0;
        for (Node node : children())
            ss[i++] = node.name;

        return ss;
    }

    @Override
    public int compareTo(Node node) {
        return name.compareTo(node.name);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Node) {
            return name.equals(((Node) o).name);
        }
        return false;
    }

    @Override
    public String toString() {
        return name;
    }
}
