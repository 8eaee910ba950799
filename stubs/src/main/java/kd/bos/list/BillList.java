/*
 * Stand-in for the platform, not the platform: the list control of a list form. Its rows, provider
 * and selection are those of the list view it sits on.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) view).getSelectedRows();
    }

    public IListModel getListModel() {
        return () -> ((ListView) view).getProvider();
    }
}
