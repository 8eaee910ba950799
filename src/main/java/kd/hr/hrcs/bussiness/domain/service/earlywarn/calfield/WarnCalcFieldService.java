/*
 * Reads and describes the calculated fields of templates, scenes and schemes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

public class WarnCalcFieldService {

    private static final WarnCalcFieldService INSTANCE = new WarnCalcFieldService();

    public static WarnCalcFieldService getInstance() {
        return INSTANCE;
    }

    // region calculated-field dialog (expfield)

    /**
     * The control that shows a value of the DataTypeEnum key: text for text and unknown keys,
     * multi-language text, date-time, integer, bigint for long, decimal, checkbox for boolean.
     */
    public String getControlTypeByValueType(String valueType) {
        DataTypeEnum type = DataTypeEnum.of(valueType);
        if (type == null) {
            return FieldControlType.TEXT.getValue();
        }
        switch (type) {
            case LOCALESTRING:
                return FieldControlType.MUL_LANG_TEXT.getValue();
            case DATETIME:
                return FieldControlType.DATE_TIME.getValue();
            case INTEGER:
                return FieldControlType.INTEGER.getValue();
            case LONG:
                return FieldControlType.BIGINT.getValue();
            case BIGDECIMAL:
                return FieldControlType.DECIMAL.getValue();
            case BOOLEAN:
                return FieldControlType.CHECKBOX.getValue();
            default:
                return FieldControlType.TEXT.getValue();
        }
    }
    // endregion

    // ---- template edit form (objecttpl)

    /**
     * The calculated fields made in the field designer of the template or scene, in their saved
     * order: all of them, or with includeUnselected false only the selected ones. fromDb false
     * gives them without record ids, as the fields of a new (copied) owner.
     */
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForBo(Object sourceId, boolean includeUnselected, boolean fromDb) {
        List<WarnCalFieldBo> fields = loadBySource(sourceId, WarnChildRecords.CAL_FIELD_SOURCE, fromDb);
        if (!includeUnselected) {
            fields.removeIf(field -> !field.getSelected());
        }
        return fields;
    }

    /** The same fields as records (number, name, ...). */
    public DynamicObject[] loadAllFieldCalFieldsBySourceId(Object sourceId) {
        return WarnChildRecords.load(WarnChildRecords.CAL_FIELD, sourceId,
                new QFilter("source", "=", WarnChildRecords.CAL_FIELD_SOURCE));
    }

    // ---- advanced condition (ad): the true/false condition of a template, scene or scheme, kept
    // as one calculated field of its own source among the owner's calculated fields

    /**
     * The template's advanced-condition field (a list of at most one); fromDb false gives it
     * without its record id, as the field of a new (copied) template.
     */
    public List<WarnCalFieldBo> loadObjTplADConditionCalFieldsForBo(DynamicObject objTpl, boolean fromDb) {
        return loadBySource(objTpl.getPkValue(), "warnObjTplAd", fromDb);
    }

    /** The scene's advanced-condition field (a list of at most one). */
    public List<WarnCalFieldBo> loadSceneADConditionCalFieldsForBo(DynamicObject scene) {
        return loadBySource(scene.getPkValue(), "warnSceneAd", true);
    }

    /** The calculated fields of the scheme: its advanced-condition field, the only one it has. */
    public List<WarnCalFieldBo> loadAllSchemeCalFieldsForBo(DynamicObject scheme) {
        return loadBySource(scheme.getPkValue(), "warnSchemeAD", true);
    }

    /**
     * Makes the field (JSON of a WarnCalFieldBo, or null for none) the owner's advanced-condition
     * field of that source, in place of the one it had.
     */
    public void saveADConditionCalField(Object ownerId, String source, String calFieldJson) {
        List<DynamicObject> rows = new ArrayList<>();
        if (calFieldJson != null) {
            rows.add(WarnChildRecords.fromCalField(JSON.parseObject(calFieldJson, WarnCalFieldBo.class), source));
        }
        WarnChildRecords.replace(WarnChildRecords.CAL_FIELD, ownerId, rows, new QFilter("source", "=", source));
    }

    /** The owner's calculated fields of that source, in their saved order. */
    private List<WarnCalFieldBo> loadBySource(Object ownerId, String source, boolean keepId) {
        List<WarnCalFieldBo> fields = new ArrayList<>();
        for (DynamicObject row : WarnChildRecords.load(WarnChildRecords.CAL_FIELD, ownerId, new QFilter("source", "=", source))) {
            fields.add(WarnChildRecords.toCalField(row, keepId));
        }
        return fields;
    }

    // ---- scene edit form (scene)

    /**
     * The template's calculated fields of that source, all of them in their saved order; keepId
     * false gives them without record ids, as the fields a scene takes over.
     */
    public List<WarnCalFieldBo> loadAllFieldCalFieldsBySourceIdForScene(Long sourceId, boolean keepId, String source) {
        return loadBySource(sourceId, source, keepId);
    }

    /** The scene's own calculated fields made in the field designer, all of them. */
    public List<WarnCalFieldBo> loadSceneAllFieldCalFieldsBySourceId(DynamicObject scene, boolean fromDb) {
        return loadAllFieldCalFieldsBySourceIdForBo(scene.getPkValue(), true, fromDb);
    }
}
