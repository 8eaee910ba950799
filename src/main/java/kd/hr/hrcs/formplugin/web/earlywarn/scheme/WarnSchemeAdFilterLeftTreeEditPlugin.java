/*
 * Supplies the left-hand field tree for the scheme filter editor. A tree is built only when
 * "warntype" is "bizobj" and a "warnbizobj" is chosen. It describes that entity as a single main
 * join entity and asks FieldDefineService for all of its fields. Every returned node is then
 * marked selected. A change to "warnbizobj" re-renders the tree so it follows the chosen entity.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.ad.WarnAdFilterLeftTreeEditPlugin;

@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdFilterLeftTreeEditPlugin extends WarnAdFilterLeftTreeEditPlugin
        implements WarnSchemeFieldConstants, TreeNodeClickListener, SearchEnterListener {

    private static final Log LOG = LogFactory.getLog(WarnSchemeAdFilterLeftTreeEditPlugin.class);

    @Override
    protected List<FieldTreeNode> getTreeFieldNodes() {
        // An empty list is returned when the type is not "bizobj", no object is chosen, or any
        // step throws.
        List<FieldTreeNode> fieldTreeNodes = Collections.emptyList();
        try {
            String warnType = (String) this.getModel().getValue("warntype");
            DynamicObject bizObjDy = (DynamicObject) this.getModel().getValue("warnbizobj");
            // 预警类型为业务实体才需要传入业务实体
            if ("bizobj".equals(warnType) && bizObjDy != null) {
                // The business object's primary key is the entity number and serves as both alias
                // and number.
                String entityNumber = (String) bizObjDy.getPkValue();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                JoinEntityCommonBo entityCommonBo = new JoinEntityCommonBo();
                entityCommonBo.setEntityAlias(entityNumber);
                entityCommonBo.setEntityNumber(entityNumber);
                entityCommonBo.setDisplayName(dataEntityType.getDisplayName().getLocaleValue());
                entityCommonBo.setVirtualEntity(false);
                // A single, non-virtual main entity at index 0 is the only join input, with nulls
                // for the remaining arguments.
                entityCommonBo.setIndex(0);
                entityCommonBo.setType("main");
                FieldDefineService service = new FieldDefineService();
                fieldTreeNodes =
                        service.getEntityAllFields(Lists.newArrayList(entityCommonBo), null, null);
                setAllShow(fieldTreeNodes);
            }
        } catch (Exception e) {
            LOG.error("WarnSchemeAdFilterLeftTreeEditPlugin_error_", e);
        }
        return fieldTreeNodes;
    }

    @Override
    protected String getCalFieldCacheKey() {
        // Returns an empty string rather than a key tied to the current scheme.
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        try {
            // The parent change handling runs before the tree is re-rendered; failures are logged
            // only.
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            if (HRStringUtils.equals("warnbizobj", fieldKey)) {
                // 业务实体变动到左侧树联动
                renderFieldTree();
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Walks the tree depth-first, marking children before their parent. A null list or null
     * children are skipped, so leaves and missing branches are safe.
     */
    private void setAllShow(List<FieldTreeNode> fieldTreeNodes) {
        if (fieldTreeNodes == null) {
            return;
        }
        for (FieldTreeNode fieldTreeNode : fieldTreeNodes) {
            List<FieldTreeNode> children = fieldTreeNode.getChildren();
            if (children != null) {
                setAllShow(children);
            }
            fieldTreeNode.setSelected(true);
        }
    }

}
