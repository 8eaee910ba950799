/*
 * List plugin for warning object templates. It adds a toolbar item "tblexportsql" that generates a
 * SQL file for the selected template through HRWarnPreSQLHelper.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig.HRWarnPreSQLHelper;

@ExcludeFromJacocoGeneratedReport
public class WarnObjTplListPlugin extends HRDataBaseList {
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Without this registration beforeItemClick is not called for the export item.
        addItemClickListeners("tblexportsql");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("tblexportsql".equals(evt.getItemKey())) {
            // Export only when exactly one row is selected
            if (((ListView) getView()).getSelectedRows().size() != 1) {
                return;
            }
            // The primary key is cast to Long and sent as a one-element id list; with zero or
            // several rows selected nothing is exported.
            Object currentAnObjId = ((ListView) getView()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
            HRWarnPreSQLHelper hrWarnPreSQLHelper = new HRWarnPreSQLHelper();
            List<Long> idList = new ArrayList<>(16);
            idList.add((Long) currentAnObjId);
            hrWarnPreSQLHelper.generateHRWarnObjPreSQLFile(this, idList);
        }
    }
}
