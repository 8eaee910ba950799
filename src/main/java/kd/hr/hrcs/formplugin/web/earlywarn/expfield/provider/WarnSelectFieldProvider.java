/*
 * Rows of the query-field picker: the fields of the entity of the current tree node, one row per
 * field. A row's primary key is the field's position in the whole field list, so the picker can
 * hand back the field at that position.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.common.util.HRStringUtils;

public class WarnSelectFieldProvider implements IListDataProvider {

    /**
     * The fields offered, in the order of the parent's list (maps with fieldName, fieldNumber,
     * valueType...).
     */
    private final List<Map<String, Object>> fieldMap = new ArrayList<>();

    /**
     * Tree node id (a join entity's long number) to that entity's alias.
     */
    private final Map<String, String> treeNodeIdMap = new HashMap<>();

    private String curTreeNodeId;

    public List<Map<String, Object>> getFieldMap() {
        return fieldMap;
    }

    public Map<String, String> getTreeNodeIdMap() {
        return treeNodeIdMap;
    }

    public void setCurTreeNodeId(String curTreeNodeId) {
        this.curTreeNodeId = curTreeNodeId;
    }

    /**
     * The rows of the fields whose number starts with the current node's entity alias and a "."
     * (ignoring case), or of all fields while no node with an alias is current; columns id (the
     * position), name, number and valuetype.
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType rowType = new DynamicObjectType("selectqueryfield");
        for (String name : new String[]{"id", "name", "number", "valuetype"}) {
            TextProp property = new TextProp();
            property.setName(name);
            rowType.getProperties().add(property);
        }
        String alias = curTreeNodeId == null ? null : treeNodeIdMap.get(curTreeNodeId);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        int matched = 0;
        for (int i = 0; i < fieldMap.size(); i++) {
            Map<String, Object> field = fieldMap.get(i);
            String number = String.valueOf(field.get("fieldNumber"));
            if (HRStringUtils.isNotEmpty(alias) && !alias.equalsIgnoreCase(number.split("\\.")[0])) {
                continue;
            }
            if (matched++ < start || rows.size() >= limit) {
                continue;
            }
            DynamicObject row = rows.addNew();
            row.set("id", String.valueOf(i));
            row.set("name", getFieldName(field.get("fieldName")));
            row.set("number", number);
            row.set("valuetype", field.get("valueType"));
        }
        return rows;
    }

    /** The text of a name given as text or as {lang: text}, in the request language. */
    private static Object getFieldName(Object fieldName) {
        return fieldName instanceof Map
                ? ((Map<?, ?>) fieldName).get(RequestContext.get().getLang().getLangTag().replace("-", "_"))
                : fieldName;
    }
}
