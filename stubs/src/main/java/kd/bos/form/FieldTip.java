/*
 * Stand-in for the platform, not the platform: a tip shown on a field.
 */
package kd.bos.form;

public class FieldTip {
    private Boolean success;
    private String fieldKey;
    private String tip;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
