/*
 * Stand-in for the platform, not the platform: the metadata of a decimal field: precision, scale
 * and whether zero shows.
 */
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.entity.property.DecimalProp;

public class DecimalField extends Field<DecimalProp> {
    private int precision;
    private int scale;
    private boolean zeroShow;

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    @Override
    protected void extra(Map<String, Object> map) {
        map.put("precision", precision);
        map.put("scale", scale);
        map.put("zeroShow", zeroShow);
    }
}
