/*
 * Stand-in for the HR platform library, not the library itself: one column of the data table of a
 * stored warning message. JSON bean.
 */
package kd.hr.hbp.common.model.warn;

public class MsgDataHeadFieldBo {

    /**
     * Alias of the queried field in its dotted form; used as the column key.
     */
    private String fieldAliasWithDot;

    /**
     * Column caption.
     */
    private String fieldName;

    /**
     * A DataTypeEnum key.
     */
    private String dataType;

    /**
     * A FieldControlType value.
     */
    private String controlType;

    /**
     * Entity and property path of the source field.
     */
    private String entityNumber;

    private String fieldPath;

    /**
     * Display mask of dates and times, e.g. "yyyy-MM-dd".
     */
    private String dateShowFormatMask;

    private int precision;

    private int scale;

    private boolean zeroShow;

    public String getFieldAliasWithDot() {
        return fieldAliasWithDot;
    }

    public void setFieldAliasWithDot(String fieldAliasWithDot) {
        this.fieldAliasWithDot = fieldAliasWithDot;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public void setFieldPath(String fieldPath) {
        this.fieldPath = fieldPath;
    }

    public String getDateShowFormatMask() {
        return dateShowFormatMask;
    }

    public void setDateShowFormatMask(String dateShowFormatMask) {
        this.dateShowFormatMask = dateShowFormatMask;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
