/*
 * Stand-in for the platform, not the platform: turns a mobile table's data into rows. This base
 * packages no rows; a form gives its own handler through the table's packaging listener.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandler {

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        MobTableHandleResult result = new MobTableHandleResult();
        result.setMobTableRowDataList(new ArrayList<>());
        result.setFmtInfo(getFmtInfo(args));
        return result;
    }

    /** How the columns show: the font size of each column, by field key. */
    protected Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        Map<String, Object> fmtInfo = new LinkedHashMap<>();
        for (MobTableColumn column : args.getMobTableColumns()) {
            fmtInfo.put(column.getFieldKey(), column.getFontSize());
        }
        return fmtInfo;
    }
}
