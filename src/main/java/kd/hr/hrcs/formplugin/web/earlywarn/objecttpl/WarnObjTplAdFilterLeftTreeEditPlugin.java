/*
 * Builds the field tree for the combined-condition advanced filter from the query fields and join
 * entities held in the page cache. getTreeFieldNodes parses both cached JSON lists and collects
 * the aliases of the non-core entities. It asks FieldDefineService for the full tree, then prunes
 * it recursively with removeNotCoreEntityNodes so that only core-entity branches remain.
 * getCalFieldCacheKey tells the parent class which page-cache key holds the calculated fields.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.form.IPageCache;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.ad.WarnAdFilterLeftTreeEditPlugin;

/**
 * 预警分类解析后组合条件高级过滤编辑插件
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplAdFilterLeftTreeEditPlugin extends WarnAdFilterLeftTreeEditPlugin implements WarnObjTplConstants {


    @Override
    protected List<FieldTreeNode> getTreeFieldNodes() {
        // Both cache entries must have been written to the page cache before the tree is
        // requested; if either is missing the tree is empty.
        IPageCache pageCache = this.getView().getPageCache();

        String queryFieldsStr = pageCache.get("queryFields");
        String entitiesStr = pageCache.get("joinEntities");
        // Only when both strings are present does the service get called, so a half-filled cache
        // never produces a partial tree.
        if (HRStringUtils.isNotEmpty(queryFieldsStr) && HRStringUtils.isNotEmpty(entitiesStr)) {
            List<WarnJoinEntityBo> entityBos = JSON.parseArray(entitiesStr, WarnJoinEntityBo.class);
            //待过滤的非核心实体
            Set<String> notCoreEntities = Sets.newHashSetWithExpectedSize(entityBos.size());
            for (WarnJoinEntityBo entityBo : entityBos) {
                if (!entityBo.isCore()){
                    notCoreEntities.add(entityBo.getEntityAlias());
                }
            }
            FieldDefineService fieldDefineService = new FieldDefineService();
            // The tree is built from every joined entity, core or not, and the non-core branches
            // are cut out afterwards.
            List<FieldTreeNode> allFields = fieldDefineService.getEntityAllFields(entityBos,
                    JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class));
            //过滤非核心实体节点
            this.removeNotCoreEntityNodes(allFields,notCoreEntities);
            return allFields;
        }
        // Returning an empty list rather than null lets callers iterate the result without a null
        // check.
        return Lists.newArrayListWithExpectedSize(0);
    }

    @Override
    protected String getCalFieldCacheKey() {
        // The parent class reads calculated fields from this page-cache key.
        return "calculateFields";
    }


    /**
     * 移除字段树中属于非核心实体的节点
     * @param fieldTreeNodes 字段树
     * @param notCoreEntities 非核心实体别名
     */
    private void removeNotCoreEntityNodes(List<FieldTreeNode> fieldTreeNodes,Set<String> notCoreEntities) {
        // A leaf node has null children, and this guard ends the recursion there.
        if (fieldTreeNodes == null) {
            return;
        }
        Iterator<FieldTreeNode>  iterator=fieldTreeNodes.iterator();
        while(iterator.hasNext()) {
            FieldTreeNode fieldTreeNode=iterator.next();
            String entityAlias = fieldTreeNode.getNumber();
            // A node is matched by its number against the entity aliases. For example, with
            // notCoreEntities {"t2"}, a top-level node numbered "t2" is removed along with its
            // whole subtree.
            if (notCoreEntities.contains(entityAlias)){
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // list is being walked.
                iterator.remove();
            }
            // Children are pruned even when their parent was just removed, which has no effect on
            // the returned tree.
            List<FieldTreeNode> children = fieldTreeNode.getChildren();
            if (children != null) {
                removeNotCoreEntityNodes(children,notCoreEntities);
            }
        }
    }




}
