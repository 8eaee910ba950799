/*
 * Stand-in for the platform, not the platform: what the client reports of a tree control's state,
 * its focused node as a map {parentid, id, text, isParent}.
 */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class TreeState {
    private Map<String, Object> focusNode;

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    void focus(String parentId, String id, String text, boolean isParent) {
        focusNode = new HashMap<>();
        focusNode.put("parentid", parentId);
        focusNode.put("id", id);
        focusNode.put("text", text);
        focusNode.put("isParent", isParent);
    }
}
