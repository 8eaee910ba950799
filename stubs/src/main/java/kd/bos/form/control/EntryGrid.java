/*
 * Stand-in for the platform, not the platform: the grid of an entry. It shows the rows of its entry in the
 * model; a user clicks its cells, adds a row and deletes one.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Container {
    private final List<Control> items = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private String entryKey;
    private IDataModel model;
    private boolean splitPage;
    private int pageRow;

    public List<Control> getItems() {
        return items;
    }

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    @Override
    public IDataModel getModel() {
        return model == null && view != null ? super.getModel() : model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** Stand-in action: a user clicks (or double-clicks) a cell. */
    public void cellClick(String fieldKey, int row, boolean doubleClick) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        for (CellClickListener listener : new ArrayList<>(cellClickListeners)) {
            if (doubleClick) {
                listener.cellDoubleClick(event);
            } else {
                listener.cellClick(event);
            }
        }
    }

    /** Stand-in action: a user adds a row (the grid's new-row button); it becomes the focused row. */
    public int addRow() {
        int row = getModel().createNewEntryRow(getEntryKey());
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        return row;
    }

    /** Stand-in action: a user deletes a row (the grid's delete-row button). */
    public void deleteRow(int row) {
        getModel().deleteEntryRow(getEntryKey(), row);
    }

    /** The rows of the entry as the grid shows them. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            data.add(new java.util.LinkedHashMap<>(row.getValues()));
        }
        EntryData entryData = new EntryData();
        entryData.getData().put("rowcount", rows.size());
        entryData.getData().put("rows", data);
        return entryData;
    }
}
