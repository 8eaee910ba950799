package kd.hr.hrcs.common.model.earlywarn;

import java.util.List;

import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * A query field of a warning object template, scene or scheme. JSON bean.
 */
public class WarnQueryFieldBo extends QueryFieldCommonBo {

    private String fieldNumber;

    /**
     * Value type of the referenced base data's primary key.
     */
    private String baseDataIdType;

    /**
     * True when the user renamed the field in the designer.
     */
    private boolean changeShowName;

    /**
     * Id of the template or scene it belongs to.
     */
    private String sourceId;

    /**
     * The items of a drop-down field, filled from its entity's metadata when the field is shown.
     */
    private List<ValueMapItem> comboItems;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getBaseDataIdType() {
        return baseDataIdType;
    }

    public void setBaseDataIdType(String baseDataIdType) {
        this.baseDataIdType = baseDataIdType;
    }

    public boolean isChangeShowName() {
        return changeShowName;
    }

    public void setChangeShowName(boolean changeShowName) {
        this.changeShowName = changeShowName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
