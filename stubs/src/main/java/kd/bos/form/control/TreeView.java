/*
 * Stand-in for the platform, not the platform: a tree control. It keeps the nodes it is given and
 * which one is focused and expanded; a user clicks its nodes.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private TreeNode focusNode;
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
        focusNode = null;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        focusNode = node;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    /** Stand-in action: a user clicks the node with this id. */
    public void nodeClick(String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /**
     * Stand-in action: a user double-clicks the node with this id; it becomes the focused node of
     * the tree's state, a parent when it has children.
     */
    public void nodeDoubleClick(String nodeId) {
        TreeNode node = find(nodes, nodeId);
        treeState.focus(node.getParentid(), node.getId(), node.getText(), !node.getChildren().isEmpty());
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeDoubleClick(event);
        }
    }

    private static TreeNode find(List<TreeNode> nodes, String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = nodeId.equals(node.getId()) ? node : find(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The top nodes the tree shows. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocusNode() {
        return focusNode;
    }
}
