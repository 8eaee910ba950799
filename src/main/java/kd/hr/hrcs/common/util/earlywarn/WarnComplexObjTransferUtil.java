/*
 * Converts the warning object beans to and from the complex-object query types of the HR
 * platform library.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public final class WarnComplexObjTransferUtil {

    private WarnComplexObjTransferUtil() {
    }

    /** The relations as warning relations, keeping every common property. */
    public static List<WarnEntityRelationBo> reverseEntityRelationBos(List<EntityRelationCommonBo> relations) {
        List<WarnEntityRelationBo> result = new ArrayList<>();
        for (EntityRelationCommonBo relation : relations) {
            // A relation that already is a warning relation is added as the same object, not
            // rebuilt, so later changes to it show in both the input and the result lists.
            if (relation instanceof WarnEntityRelationBo) {
                result.add((WarnEntityRelationBo) relation);
                continue;
            }
            // Any other relation gets a new warning relation carrying its entity, join entity,
            // both aliases, join type and conditions.
            WarnEntityRelationBo bo = new WarnEntityRelationBo();
            bo.setEntityNumber(relation.getEntityNumber());
            bo.setEntityAlias(relation.getEntityAlias());
            bo.setJoinEntityNumber(relation.getJoinEntityNumber());
            bo.setJoinEntityAlias(relation.getJoinEntityAlias());
            bo.setJoinType(relation.getJoinType());
            bo.setConditions(relation.getConditions());
            result.add(bo);
        }
        return result;
    }

    /**
     * The query over the entities (the main one first), their relations, the fields and the
     * calculated columns in evaluation order; null when there is no entity to query.
     */
    public static HRComplexObjContext transferToComplexObjContext(List<WarnJoinEntityBo> joinEntities,
                                                                  List<WarnQueryFieldBo> queryFields,
                                                                  List<WarnEntityRelationBo> entityRelations,
                                                                  List<WarnCalFieldBo> calFields, List<QFilter> filters) {
        // Only the first entry is checked, since it is the main entity: an empty list or a null
        // first entry gives null, which callers must handle before using the context.
        if (joinEntities.isEmpty() || joinEntities.get(0) == null) {
            return null;
        }
        HRComplexObjContext context = new HRComplexObjContext();
        context.setJoinEntities(transferJoinEntityBos(joinEntities));
        context.setQueryFields(transferQueryFieldBos(queryFields));
        // A new list, so adding or removing relations in the context leaves the caller's list as
        // it was; the relation objects themselves are shared.
        context.setEntityRelations(new ArrayList<>(entityRelations));
        List<Map<String, String>> columns = new ArrayList<>();
        // Columns keep the order of calFields, and each map keeps its keys in insertion order; a
        // field numbered "c1" with expr "a+b" gives {number=c1, expr=a+b, valueType=...}.
        for (WarnCalFieldBo calField : calFields) {
            Map<String, String> column = new LinkedHashMap<>();
            column.put("number", calField.getFieldNumber());
            column.put("expr", calField.getExpr());
            column.put("valueType", calField.getValueType());
            columns.add(column);
        }
        context.setCalculateFields(columns);
        context.setFilters(filters);
        return context;
    }

    /**
     * Copying into a new list lets the list be typed as the common supertype, which a
     * List<WarnQueryFieldBo> cannot be assigned to directly; order is kept.
     */
    public static List<QueryFieldCommonBo> transferQueryFieldBos(List<WarnQueryFieldBo> queryFields) {
        return new ArrayList<>(queryFields);
    }

    /**
     * Order is kept here too, so the main entity stays first in the context.
     */
    public static List<JoinEntityCommonBo> transferJoinEntityBos(List<WarnJoinEntityBo> joinEntities) {
        return new ArrayList<>(joinEntities);
    }
}
