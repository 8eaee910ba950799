/*
 * Stand-in for the platform, not the platform: base of plugins of a list with a tree beside it
 * (control "treeview"). It hands the clicks on the tree's nodes to treeNodeClick.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = getControl("treeview");
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }
}
