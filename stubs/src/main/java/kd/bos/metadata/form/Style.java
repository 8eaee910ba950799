/*
 * Stand-in for the platform, not the platform: the style of a control's layout (its padding).
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Style {
    private Padding padding;

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    /** What the client is sent. */
    Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (padding != null) {
            map.put("padding", padding.createControl());
        }
        return map;
    }
}
