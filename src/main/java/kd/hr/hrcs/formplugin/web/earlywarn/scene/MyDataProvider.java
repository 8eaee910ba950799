/*
 * Rows of the query-field F7 list: one row per given query field, its primary key the field alias
 * and its name the field name.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/**
 * Serves pages of the given query-field list, in list order, as rows of a type with two text
 * properties, id and name, which is built again on each call to getData.
 */
public class MyDataProvider implements IListDataProvider {

    private final List<QueryFieldCommonBo> queryFields;

    public MyDataProvider(List<QueryFieldCommonBo> queryFields) {
        this.queryFields = queryFields;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType rowType = new DynamicObjectType("queryfield");
        for (String name : new String[]{"id", "name"}) {
            TextProp property = new TextProp();
            property.setName(name);
            rowType.getProperties().add(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        // Both bounds are clamped to the list size, and the sum is taken as a long so that start
        // plus a huge limit cannot overflow; with five fields, start 3 and limit 10 give
        // subList(3, 5), two rows, while start 7 gives subList(5, 5), no rows.
        for (QueryFieldCommonBo queryField : queryFields.subList(Math.min(start, queryFields.size()),
                (int) Math.min((long) start + limit, queryFields.size()))) {
            DynamicObject row = rows.addNew();
            row.set("id", queryField.getFieldAlias());
            // A field without a name gets a null name instead of failing.
            row.set("name", queryField.getFieldName() == null ? null : queryField.getFieldName().getLocaleValue());
        }
        return rows;
    }
}
