/*
 * Reads and describes the calculated fields of templates, scenes and schemes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

public class WarnCalcFieldService {

    private static final WarnCalcFieldService INSTANCE = new WarnCalcFieldService();

    public static WarnCalcFieldService getInstance() {
        return INSTANCE;
    }

    // ---- template edit form (objecttpl)

    /**
     * The calculated fields made in the field designer of the template or scene, in their saved
     * order: all of them, or with includeUnselected false only the selected ones. fromDb false
     * gives them without record ids, as the fields of a new (copied) owner.
     */
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForBo(Object sourceId, boolean includeUnselected, boolean fromDb) {
        List<WarnCalFieldBo> fields = new ArrayList<>();
        for (DynamicObject row : loadAllFieldCalFieldsBySourceId(sourceId)) {
            if (includeUnselected || row.getBoolean("selected")) {
                fields.add(WarnChildRecords.toCalField(row, fromDb));
            }
        }
        return fields;
    }

    /** The same fields as records (number, name, ...). */
    public DynamicObject[] loadAllFieldCalFieldsBySourceId(Object sourceId) {
        return WarnChildRecords.load(WarnChildRecords.CAL_FIELD, sourceId,
                new QFilter("source", "=", WarnChildRecords.CAL_FIELD_SOURCE));
    }
}
