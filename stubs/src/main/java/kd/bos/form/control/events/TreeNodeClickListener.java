/*
 * Stand-in for the platform, not the platform: hears clicks and double-clicks on the nodes of a
 * tree control.
 */
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
