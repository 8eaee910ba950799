/*
 * Stand-in for the platform, not the platform: the layout of a flex panel: its items laid out in a
 * row or column, how they align, grow and wrap.
 */
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp {
    private String direction;
    private String alignItems;
    private int grow;
    private boolean wrap;

    /** "row" or "column". */
    public void setDirection(String direction) {
        this.direction = direction;
    }

    /** e.g. "stretch". */
    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("direction", direction);
        map.put("alignItems", alignItems);
        map.put("grow", grow);
        map.put("wrap", wrap);
        return map;
    }
}
