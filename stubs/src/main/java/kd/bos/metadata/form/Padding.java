/*
 * Stand-in for the platform, not the platform: the padding of a layout style, e.g. left "8px".
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    private String left;

    public void setLeft(String left) {
        this.left = left;
    }

    Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("left", left);
        return map;
    }
}
