/*
 * Stand-in for the platform, not the platform: how data permission is controlled on an entity:
 * the field whose value is the data dimension checked (empty when the main organisation is).
 */
package kd.bos.entity;

public class PermissionControlType {
    private String dataDimensionField;

    public String getDataDimensionField() {
        return dataDimensionField == null ? "" : dataDimensionField;
    }

    public void setDataDimensionField(String dataDimensionField) {
        this.dataDimensionField = dataDimensionField;
    }
}
