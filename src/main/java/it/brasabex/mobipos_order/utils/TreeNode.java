/*
 * Generic serializable tree; each node holds a value, a parent link and an ordered child list.
 * Positions are depth-first pre-order indices over a node's descendants only, starting at 0 for
 * its first child; findNodeAtPosition resolves them with a shared counter. toValueList, toTreeList
 * and toOnlyLeafList loop over positions up to getSize(), so their results depend on the size
 * field. The add methods adjust that field and ricalcolaSize recomputes it. A node with no value
 * and no parent acts as an invisible root that paths and parent lookups skip.
 */
package it.brasabex.mobipos_order.utils;

import it.brasabex.utilslibrary.Utils;
import it.brasabex.utilslibrary.interfaces.IFilter;
import it.brasabex.utilslibrary.interfaces.IString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.mutable.MutableInt;

public class TreeNode<T> implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized trees readable as long as the class stays
     * compatible.
     */
    private static final long serialVersionUID = 206160430685147333L;
    private final T value;
    private final ArrayList<TreeNode<T>> children;
    private TreeNode<T> parent;
    /**
     * Counter kept by the add methods and reset by ricalcolaSize; getSize sums it over the subtree
     * to count descendants.
     */
    private int size;
    
    public TreeNode() {
        this(null, null, new ArrayList<>());
    }
    
    public TreeNode(T value, TreeNode<T> parent) {
        this(value, parent, new ArrayList<>());
    }
    
    public TreeNode(T value, TreeNode<T> parent, ArrayList<TreeNode<T>> children) {
        this.parent = parent;
        this.value = value;
        this.children = children;
        this.size = 0;
    }
    
    /**
     * Wraps an existing tree under a new value-less root and points that tree's parent at it.
     */
    public TreeNode(TreeNode<T> tree) {
        this.parent = null;
        this.value = null;
        this.children = new ArrayList<>();
        size = 0;
        addChild(tree);
    }
    
    public T getValue() {
        return value;
    }
    
    public TreeNode<T> getParent() {
        return parent;
    }
    
    public ArrayList<TreeNode<T>> getChildren() {
        return children;
    }
    
    /**
     * Pre-order walk: each child's value is passed with its parent's value before the child's own
     * subtree is visited; top-level children receive null as parent.
     */
    private void doOperationTree(TreeOperation<T> operation, T parent) {
        for (TreeNode<T> treeNode : getChildren()) {
            operation.doOperation(treeNode.getValue(), parent);
            treeNode.doOperationTree(operation, treeNode.getValue());
        }
    }
    
    public void doOperationTree(TreeOperation<T> operation) {
        this.doOperationTree(operation, null);
    }
    
    /**
     * Appends a new leaf, counts it, and returns it so nested children can be added to it.
     */
    public TreeNode<T> addChild(T child) {
        TreeNode<T> childNode = new TreeNode<>(child, this);
        children.add(childNode);
        size++;
        return childNode;
    }
    
    @SuppressWarnings("unused")
    public void addChild(ArrayList<T> children) {
        children.forEach((s) -> {
            TreeNode<T> childNode = new TreeNode<>(s, this);
            this.children.add(childNode);
            size += childNode.getSize() + 1;
        });
    }
    
    @SuppressWarnings("unused")
    public void addChild(TreeNode<T> child) {
        // The node's old parent is left unchanged, so callers must detach it first. size grows by
        // one, and getSize still counts the node's subtree through recursion.
        child.setParent(this);
        children.add(child);
        size++;
    }
    
    @SuppressWarnings("unused")
    public TreeNode<T> addChild(int posizione, T child) {
        TreeNode<T> childNode = new TreeNode<>(child, this);
        // Inserting at an index shifts the pre-order positions of later siblings and their
        // subtrees; an index out of range throws IndexOutOfBoundsException.
        children.add(posizione, childNode);
        size++;
        return childNode;
    }
    
    public boolean hasChildren() {
        return !children.isEmpty();
    }
    
    public boolean isRoot() {
        return this.parent == null;
    }
    
    @SuppressWarnings("unused")
    public T getValueAtPosition(int position) {
        TreeNode<T> n = findNodeAtPosition(position);
        if (n != null && n.getValue() != null) return n.getValue();
        return null;
    }
    
    @SuppressWarnings("unused")
    public TreeNode<T> findNodeBy(IFilter<T> filter) {
        // Pre-order search with the node itself checked first. When nothing matches, a new empty
        // node is returned instead of null, so callers test getValue() for null.
        if (value != null && filter.compareTo(value)) return this;
        for (TreeNode<T> tn : children) {
            TreeNode<T> n = tn.findNodeBy(filter);
            if (n != null && n.getValue() != null) return n;
        }
        return new TreeNode<>();
    }
    
    @SuppressWarnings("unused")
    public TreeNode<T> findTreeNodeBy(IFilter<TreeNode<T>> filter) {
        // Same search, but the filter sees whole nodes; nodes without a value are never matched.
        if (value != null && filter.compareTo(this)) return this;
        for (TreeNode<T> tn : children) {
            TreeNode<T> n = tn.findTreeNodeBy(filter);
            if (n != null && n.getValue() != null) return n;
        }
        return new TreeNode<>();
    }
    
    public TreeNode<T> findNodeAtPosition(int position) {
        // Starting at -1 makes this node -1 and its first child 0. Example: children A (with child
        // A1) and B give A=0, A1=1, B=2.
        return findNodeAtPosition(new MutableInt(-1), position);
    }
    
    private TreeNode<T> findNodeAtPosition(MutableInt pos, int position) {
        if (pos.getValue() == position) return this;
        if (hasChildren()) {
            for (TreeNode<T> tn : children) {
                pos.increment();
                TreeNode<T> n = tn.findNodeAtPosition(pos, position);
                // The counter is shared across the recursion, so a miss in one subtree leaves it
                // ready for the next sibling; a hit whose value is null is passed over.
                if (n != null && n.getValue() != null) return n;
            }
        }
        return null;
    }
    
    @SuppressWarnings("unused")
    public String printNodeAndChild(String separator, IString<T> toStringInterface) {
        // Joins the values of all descendants in pre-order, without this node's own value.
        return Utils.joinString(separator, toValueList(), toStringInterface);
    }
    
    @SuppressWarnings("unused")
    public void removeNodeByPosition(int position) {
        // Position -1 resolves to this node itself, which is then removed from its parent.
        // Otherwise the found node is removed from its own parent, and sizes are recomputed up the
        // chain.
        TreeNode<T> n = findNodeAtPosition(new MutableInt(-1), position);
        if (n == this) {
            if (parent.getChildren().remove(this)) parent.ricalcolaSize();
        }
        else if (n.getParent() != null) {
            if (n.getParent().getChildren().remove(n)) n.getParent().ricalcolaSize();
        }
    }
    
    public void ricalcolaSize() {
        // size becomes the direct child count, and each ancestor is recomputed in turn so getSize
        // reflects the removal.
        size = children.size();
        if (parent != null) parent.ricalcolaSize();
    }
    
    public TreeNode<T> getNodePositionBy(IFilter<T> filter) {
        return getNodePositionBy(new MutableInt(-1), filter);
    }
    
    private TreeNode<T> getNodePositionBy(MutableInt pos, IFilter<T> filter) {
        // Returns the first pre-order match, this node included, or null when none; the counter
        // advances but its value is not returned.
        if (this.value != null && filter.compareTo(this.value)) return this;
        else {
            for (TreeNode<T> n : children) {
                pos.increment();
                TreeNode<T> result = n.getNodePositionBy(pos, filter);
                if (result != null) return result;
            }
        }
        return null;
    }
    
    public int findPositionByFilter(IFilter<T> filter) {
        return findPositionByFilter(new MutableInt(-1), filter);
    }
    
    private int findPositionByFilter(MutableInt pos, IFilter<T> filter) {
        // A match on the called node itself returns -1, the same as no match. Example: children A
        // and B, with B holding B1; a filter matching B1 yields A=0, B=1, B1=2, so the result is
        // 2.
        if (this.value != null && filter.compareTo(this.value)) return pos.getValue();
        else {
            for (TreeNode<T> n : children) {
                pos.increment();
                int position = n.findPositionByFilter(pos, filter);
                if (position >= 0) return position;
            }
        }
        return -1;
    }
    
    @SuppressWarnings("unused")
    public int getCurrentSize() {
        return size;
    }
    
    public int getSize() {
        int res = getCurrentSize();
        // Example: a root with A (holding A1) and B has size 2, A has size 1, the others 0, so the
        // root's getSize is 3.
        if (hasChildren()) for (TreeNode<T> tn : children) res += tn.getSize();
        return res;
    }
    
    public int getParentCount() {
        // Depth: a root returns 0 and its children return 1.
        if (parent != null) return parent.getParentCount() + 1;
        return 0;
    }
    
    public String getPathAsString(IString<T> mapping) {
        return getPathAsString(mapping, true);
    }
    
    public String getPathAsString(IString<T> mapping, boolean includeCurrent) {
        String appendParent = "";
        // Joins the mapped values of value-holding ancestors with " - " and stops at a value-less
        // root. With includeCurrent false, the result ends with " - ", or is empty when there are
        // no such ancestors.
        if (parent != null && parent.getValue() != null) appendParent = parent.getPathAsString(mapping) + " - ";
        if (value != null && includeCurrent) return appendParent + mapping.mapto(value);
        return appendParent;
    }
    
    public boolean isEmpty() {
        // Only a root without children counts as empty; a child node never does.
        return parent == null && children.isEmpty();
    }
    
    public ArrayList<T> toValueList() {
        return toValueList(false);
    }
    
    @SuppressWarnings("unused")
    public ArrayList<T> toValueList(boolean withCurrent) {
        // Each position is resolved by a fresh search from this node, so cost grows roughly with
        // the square of the node count. Null values are skipped, and withCurrent prepends this
        // node's value.
        int size = getSize();
        ArrayList<T> tree = new ArrayList<>(size);
        T val = getValue();
        if (withCurrent && val != null) tree.add(val);
        for (int i = 0; i < size; i++) {
            T n = getValueAtPosition(i);
            if (n != null) tree.add(n);
        }
        return tree;
    }
    
    @SuppressWarnings("unused")
    public ArrayList<TreeNode<T>> toTreeList() {
        int size = getSize();
        ArrayList<TreeNode<T>> tree = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            TreeNode<T> n = findNodeAtPosition(i);
            if (n != null) tree.add(n);
        }
        return tree;
    }
    
    public ArrayList<TreeNode<T>> toOnlyLeafList() {
        int size = getSize();
        ArrayList<TreeNode<T>> tree = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            TreeNode<T> n = findNodeAtPosition(i);
            // Keeps only nodes with no children, in pre-order.
            if (n != null && !n.hasChildren()) tree.add(n);
        }
        return tree;
    }
    
    public TreeNode<T> getFirstParent() {
        // Climbs while the parent has a value, so it returns the top value-holding ancestor just
        // below a value-less root, or this node.
        return parent != null && parent.getValue() != null ? parent.getFirstParent() : this;
    }
    
    public ArrayList<TreeNode<T>> listOfParent() {
        // Collects this node and its ancestors, stopping before the parentless root, then reverses
        // so the list runs from the top down to this node.
        ArrayList<TreeNode<T>> nodes = listOfParent(new ArrayList<>());
        Collections.reverse(nodes);
        return nodes;
    }
    
    private ArrayList<TreeNode<T>> listOfParent(ArrayList<TreeNode<T>> parents) {
        if (parent == null) return parents;
        parents.add(this);
        return parent.listOfParent(parents);
    }
    
    public void setParent(TreeNode<T> tree) {
        this.parent = tree;
    }
    
    @SuppressWarnings("unused")
    public void resetTree(TreeNode<T> tree) {
        // The child nodes become shared with the other tree, and their parent still points there.
        // size is set to the number of direct children.
        children.clear();
        children.addAll(tree.getChildren());
        size = children.size();
    }
    
    /**
     * Callback for doOperationTree, given each node's value and its parent's value, with null for
     * top-level children.
     */
    public interface TreeOperation<T> {
        
        void doOperation(T current, T parent);
    }
}
