/*
 * Describes one file or directory entry by size, name, hash and a dir flag, with children mapping
 * names to nested CubeSokyOpynuu values.
 */
package pro.gravit.launcher;

import java.util.Map;

public class FileNode {
    public long size;
    public String name;
    public String hash;
    public boolean dir;
    public Map<String, CubeSokyOpynuu> children;

    /**
     * Leaves every field at its default: zero size, null strings and map, dir false.
     */
    public FileNode() {
    }

    /**
     * Stores the given children map itself, so later changes to that map show through this node.
     */
    public FileNode(long size, String name, String hash, boolean dir, Map<String, CubeSokyOpynuu> children) {
        this.size = size;
        this.name = name;
        this.hash = hash;
        this.dir = dir;
        this.children = children;
    }
}
