/*
 * Stand-in for the platform, not the platform: the view of a list. Its rows come from the data provider a list
 * plugin gives it, else from the stored records of the list's entity; a user selects rows by
 * primary key and confirms them, which returns them to the opener.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.host.Store;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;

public class ListView extends BaseView {
    private IListDataProvider provider;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    @Override
    public void open() {
        super.open();
        if (isCancelled()) {
            return;
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        });
        provider = args.getListDataProvider();
        if (provider == null) {
            String entity = definition.getEntity();
            provider = (start, limit) -> {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        entity == null ? null : EntityMetadataCache.getDataEntityType(entity), null);
                if (entity != null) {
                    rows.addAll(Store.get().list(entity));
                }
                return rows;
            };
        }
    }

    public IListDataProvider getProvider() {
        return provider;
    }

    /** The rows the list shows. */
    public DynamicObjectCollection getListRows() {
        return provider.getData(0, Integer.MAX_VALUE);
    }

    /** A user selects the rows with these primary keys. */
    public void selectRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (DynamicObject data : new ArrayList<>(getListRows())) {
                if (String.valueOf(data.getPkValue()).equals(String.valueOf(pk)) && data.containsProperty("name")) {
                    row.setName(data.getString("name"));
                }
            }
            selectedRows.add(row);
        }
    }

    /** A user confirms the selected rows (the picker's OK): they go back to the opener and the list closes. */
    public void returnSelectedRows() {
        returnDataToParent(selectedRows);
        close();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }
}
