/*
 * Stand-in for the HR platform library, not the library itself: one row of the data table of a
 * stored warning message, its cell texts in column order. JSON bean.
 */
package kd.hr.hbp.common.model.warn;

import java.util.List;

public class MsgDataRowBo {

    private List<String> columnData;

    public List<String> getColumnData() {
        return columnData;
    }

    public void setColumnData(List<String> columnData) {
        this.columnData = columnData;
    }
}
