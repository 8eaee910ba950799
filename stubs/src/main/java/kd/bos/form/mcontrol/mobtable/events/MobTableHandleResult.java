/*
 * Stand-in for the platform, not the platform: the rows a mobile table is sent, and how its columns
 * show.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
    private List<MobTableRowData> mobTableRowDataList;
    private Map<String, Object> fmtInfo;

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> mobTableRowDataList) {
        this.mobTableRowDataList = mobTableRowDataList;
    }

    public void setFmtInfo(Map<String, Object> fmtInfo) {
        this.fmtInfo = fmtInfo;
    }
}
