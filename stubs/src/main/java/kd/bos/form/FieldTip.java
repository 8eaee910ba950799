/*
 * Stand-in for the platform, not the platform: a tip shown on a field.
 */
package kd.bos.form;

public class FieldTip {
    private Boolean success;
    private String fieldKey;
    private String tip;

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
