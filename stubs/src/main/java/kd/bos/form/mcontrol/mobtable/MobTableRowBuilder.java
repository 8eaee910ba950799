/*
 * Stand-in for the platform, not the platform: builds the rows of a mobile table.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {

    private MobTableRowBuilder() {
    }

    /** A row with the given index and an empty value for each column. */
    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(index);
        for (MobTableColumn column : columns) {
            row.setValue(column.getFieldKey(), "");
        }
        return row;
    }
}
