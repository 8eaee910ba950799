/*
 * Stand-in for the platform, not the platform: the data an entry grid shows: rowcount and the rows.
 */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntryData {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public Map<String, Object> getData() {
        return data;
    }
}
