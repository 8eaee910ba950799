/*
 * The child records of a warning object template or scene: its join entities, entity relations,
 * query fields and calculated fields. Each kind is kept in its own entity, keyed by the id of the
 * template or scene it belongs to (sourceid). Reads them as the model beans the designer works on,
 * and turns beans back into records for the save.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public final class WarnChildRecords {

    public static final String JOIN_ENTITY = "hrcs_warnjoinentity";

    public static final String ENTITY_RELATION = "hrcs_warnentityrel";

    public static final String QUERY_FIELD = "hrcs_warnqueryfield";

    public static final String CAL_FIELD = "hrcs_warncalfield";

    /**
     * Source of the calculated fields made in the field designer; other sources (an advanced
     * condition, say) keep their own rows.
     */
    public static final String CAL_FIELD_SOURCE = "warnfield";

    private WarnChildRecords() {
    }

    /** The records of the entity that belong to the owner, in the order they were saved. */
    public static DynamicObject[] load(String entity, Object sourceId, QFilter... more) {
        List<QFilter> filters = new ArrayList<>(Arrays.asList(more));
        filters.add(new QFilter("sourceid", "=", sourceId));
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters.toArray(new QFilter[0]));
    }

    /**
     * Makes the given records the owner's records of that entity (those the filters select): the
     * others go, a record keeps its id when it already was the owner's and gets a new one
     * otherwise, and the records are stored in the given order.
     */
    public static void replace(String entity, Object sourceId, List<DynamicObject> records, QFilter... more) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        Set<Object> ownIds = new HashSet<>();
        for (DynamicObject old : load(entity, sourceId, more)) {
            ownIds.add(old.getPkValue());
            helper.delete(old.getPkValue());
        }
        for (DynamicObject record : records) {
            record.set("sourceid", sourceId);
            if (!ownIds.contains(record.getPkValue())) {
                record.set("id", 0L);
            }
            helper.save(record);
        }
    }

    /**
     * Makes the query fields and the designer's calculated fields given as JSON lists the owner's
     * own; a list not given (null) leaves those records as they are.
     */
    public static void replaceFields(Object sourceId, String source, String queryFields, String calculateFields) {
        if (queryFields != null) {
            List<DynamicObject> rows = new ArrayList<>();
            for (WarnQueryFieldBo field : JSON.parseArray(queryFields, WarnQueryFieldBo.class)) {
                rows.add(fromQueryField(field, source));
            }
            replace(QUERY_FIELD, sourceId, rows);
        }
        if (calculateFields != null) {
            List<DynamicObject> rows = new ArrayList<>();
            for (WarnCalFieldBo field : JSON.parseArray(calculateFields, WarnCalFieldBo.class)) {
                rows.add(fromCalField(field, CAL_FIELD_SOURCE));
            }
            replace(CAL_FIELD, sourceId, rows, new QFilter("source", "=", CAL_FIELD_SOURCE));
        }
    }

    public static WarnJoinEntityBo toJoinEntity(DynamicObject row, boolean keepId) {
        WarnJoinEntityBo bo = new WarnJoinEntityBo();
        bo.setId(keepId ? row.getString("id") : null);
        bo.setSource(row.getString("source"));
        bo.setSourceId(row.getString("sourceid"));
        bo.setEntityNumber(row.getString("entitynumber"));
        bo.setEntityAlias(row.getString("entityalias"));
        bo.setDisplayName(row.getString("displayname"));
        bo.setType(row.getString("type"));
        bo.setCore(row.getBoolean("core"));
        bo.setLongNumber(row.getString("longnumber"));
        bo.setParentLongNumber(row.getString("parentlongnumber"));
        bo.setVirtualEntity(row.getBoolean("virtualentity"));
        bo.setIndex(row.getInt("index"));
        return bo;
    }

    public static DynamicObject fromJoinEntity(WarnJoinEntityBo bo, String source, int index) {
        DynamicObject row = newRecord(JOIN_ENTITY, bo.getId());
        row.set("source", source);
        row.set("entitynumber", bo.getEntityNumber());
        row.set("entityalias", bo.getEntityAlias());
        row.set("displayname", bo.getDisplayName());
        row.set("type", bo.getType());
        row.set("core", bo.isCore());
        row.set("longnumber", bo.getLongNumber());
        row.set("parentlongnumber", bo.getParentLongNumber());
        row.set("virtualentity", bo.getVirtualEntity());
        row.set("index", index);
        return row;
    }

    /** The relations, with the ids of their entities' records unless a copy is being made. */
    public static WarnEntityRelationBo toRelation(DynamicObject row, boolean keepId) {
        WarnEntityRelationBo bo = new WarnEntityRelationBo();
        bo.setSource(row.getString("source"));
        bo.setSourceId(row.getString("sourceid"));
        bo.setEntityNumber(row.getString("entitynumber"));
        bo.setEntityAlias(row.getString("entityalias"));
        bo.setJoinEntityNumber(row.getString("joinentitynumber"));
        bo.setJoinEntityAlias(row.getString("joinentityalias"));
        bo.setJoinType(row.getString("jointype"));
        String conditions = row.getString("conditions");
        bo.setConditions(HRStringUtils.isEmpty(conditions) ? new ArrayList<>() : JSON.parseArray(conditions, JoinConditionBo.class));
        if (keepId) {
            bo.setEntityId(row.getString("entityid"));
            bo.setJoinEntityId(row.getString("joinentityid"));
        }
        return bo;
    }

    /** A relation record; the ids of its entities are those of the saved entity records by alias. */
    public static DynamicObject fromRelation(WarnEntityRelationBo bo, String source, Map<String, Object> entityIdsByAlias) {
        DynamicObject row = newRecord(ENTITY_RELATION, null);
        row.set("source", source);
        row.set("entitynumber", bo.getEntityNumber());
        row.set("entityalias", bo.getEntityAlias());
        row.set("joinentitynumber", bo.getJoinEntityNumber());
        row.set("joinentityalias", bo.getJoinEntityAlias());
        row.set("jointype", bo.getJoinType());
        row.set("conditions", JSON.toJSONString(bo.getConditions()));
        row.set("entityid", entityIdsByAlias.get(bo.getEntityAlias()));
        row.set("joinentityid", entityIdsByAlias.get(bo.getJoinEntityAlias()));
        return row;
    }

    public static WarnQueryFieldBo toQueryField(DynamicObject row) {
        WarnQueryFieldBo bo = new WarnQueryFieldBo();
        bo.setSourceId(row.getString("sourceid"));
        bo.setFieldAlias(row.getString("fieldalias"));
        bo.setFieldNumber(row.getString("fieldnumber"));
        bo.setFieldName(LocaleString.fromMap((LocaleString) row.get("fieldname")));
        bo.setEntityNumber(row.getString("entitynumber"));
        bo.setEntityName(row.getString("entityname"));
        bo.setFieldPath(row.getString("fieldpath"));
        bo.setValueType(row.getString("valuetype"));
        bo.setComplexType(row.getString("complextype"));
        bo.setControlType(row.getString("controltype"));
        bo.setBaseDataNum(row.getString("basedatanum"));
        bo.setBaseDataIdType(row.getString("basedataidtype"));
        bo.setChangeShowName(row.getBoolean("changeshowname"));
        bo.setVirtualEntityField(row.getBoolean("virtualentityfield"));
        return bo;
    }

    public static DynamicObject fromQueryField(WarnQueryFieldBo bo, String source) {
        DynamicObject row = newRecord(QUERY_FIELD, null);
        row.set("source", source);
        row.set("fieldalias", bo.getFieldAlias());
        row.set("fieldnumber", bo.getFieldNumber());
        row.set("fieldname", bo.getFieldName());
        row.set("entitynumber", bo.getEntityNumber());
        row.set("entityname", bo.getEntityName());
        row.set("fieldpath", bo.getFieldPath());
        row.set("valuetype", bo.getValueType());
        row.set("complextype", bo.getComplexType());
        row.set("controltype", bo.getControlType());
        row.set("basedatanum", bo.getBaseDataNum());
        row.set("basedataidtype", bo.getBaseDataIdType());
        row.set("changeshowname", bo.isChangeShowName());
        row.set("virtualentityfield", bo.isVirtualEntityField());
        return row;
    }

    /** The whole field is kept as JSON; the columns beside it serve queries. */
    public static WarnCalFieldBo toCalField(DynamicObject row, boolean keepId) {
        WarnCalFieldBo bo = JSON.parseObject(row.getString("content"), WarnCalFieldBo.class);
        bo.setId(keepId ? row.getString("id") : null);
        bo.setSourceId(row.getString("sourceid"));
        return bo;
    }

    public static DynamicObject fromCalField(WarnCalFieldBo bo, String source) {
        DynamicObject row = newRecord(CAL_FIELD, bo.getId());
        row.set("source", source);
        row.set("number", bo.getFieldNumber());
        row.set("name", bo.getFieldName());
        row.set("valuetype", bo.getValueType());
        row.set("selected", bo.getSelected());
        row.set("order", bo.getOrder());
        row.set("content", JSON.toJSONString(bo));
        return row;
    }

    /** Join entities in their saved order. */
    public static List<WarnJoinEntityBo> joinEntities(Object sourceId, boolean keepId) {
        List<WarnJoinEntityBo> entities = new ArrayList<>();
        for (DynamicObject row : load(JOIN_ENTITY, sourceId)) {
            entities.add(toJoinEntity(row, keepId));
        }
        entities.sort(Comparator.comparingInt(WarnJoinEntityBo::getIndex));
        return entities;
    }

    public static List<WarnEntityRelationBo> relations(Object sourceId, boolean keepId) {
        List<WarnEntityRelationBo> relations = new ArrayList<>();
        for (DynamicObject row : load(ENTITY_RELATION, sourceId)) {
            relations.add(toRelation(row, keepId));
        }
        return relations;
    }

    public static List<WarnQueryFieldBo> queryFields(Object sourceId) {
        List<WarnQueryFieldBo> fields = new ArrayList<>();
        for (DynamicObject row : load(QUERY_FIELD, sourceId)) {
            fields.add(toQueryField(row));
        }
        return fields;
    }

    /** The ids of the owner's join-entity records by their alias. */
    public static Map<String, Object> entityIdsByAlias(Object sourceId) {
        Map<String, Object> ids = new HashMap<>();
        for (DynamicObject row : load(JOIN_ENTITY, sourceId)) {
            ids.put(row.getString("entityalias"), row.getPkValue());
        }
        return ids;
    }

    private static DynamicObject newRecord(String entity, String id) {
        DynamicObject row = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        row.set("id", HRStringUtils.isEmpty(id) ? 0L : Long.parseLong(id));
        return row;
    }
}
