/*
 * Stand-in for the platform, not the platform: the layout of a column of an entry grid.
 */
package kd.bos.metadata.form.control;

import java.util.Map;

public class EntryFieldAp extends FieldAp {
    private String mask;

    /** The display mask of a date or time column, e.g. "yyyy-MM-dd". */
    public void setMask(String mask) {
        this.mask = mask;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (mask != null) {
            map.put("mask", mask);
        }
        return map;
    }
}
