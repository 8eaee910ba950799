/*
 * Base of the plugins that show the field tree beside an advanced-condition editor. The subclass
 * gives the field tree (getTreeFieldNodes) and the page-cache key of the calculated fields
 * (getCalFieldCacheKey, "" for none). renderFieldTree shows the selected fields and the selected
 * calculated fields in the tree "fieldtree" and writes the page-cache entries that
 * WarnAdFilterEditPlugin on the same page reads: the field maps (fieldName, fieldNumber,
 * valueType, baseDataNum, enumEntityNum), display name to number, base-data and enum entities by
 * number, each field's map by number, and the calculated fields. It runs before the data is bound,
 * so the editor finds them when it binds, and again after a successful next step, whose field
 * step may have changed what the tree is made of. A click on a field puts "[name]" into the
 * condition editor.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.ad;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

/**
 * 预警高级过滤条件左侧字段树
 */
public abstract class WarnAdFilterLeftTreeEditPlugin extends HRDataBaseEdit implements TreeNodeClickListener {

    private static final Log LOG = LogFactory.getLog(WarnAdFilterLeftTreeEditPlugin.class);

    private static final String FIELD_TREE = "fieldtree";

    /**
     * Id of the tree node that holds the calculated fields.
     */
    private static final String CAL_FIELD_GROUP = "calculatefields";

    /**
     * The field tree; field nodes that are not selected are left out.
     */
    protected abstract List<FieldTreeNode> getTreeFieldNodes();

    /**
     * The page-cache key of the calculated fields (a JSON list of WarnCalFieldBo), "" for none.
     */
    protected abstract String getCalFieldCacheKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView fieldTree = this.getView().getControl(FIELD_TREE);
        fieldTree.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        try {
            super.beforeBindData(e);
            this.renderFieldTree();
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
            if ("nextstep".equals(operateKey) && args.getOperationResult().isSuccess()) {
                this.renderFieldTree();
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * A click on a field inserts it into the editor as the editor names it; other nodes do nothing.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            String number = String.valueOf(evt.getNodeId());
            List<Map> fields = JSON.parseArray(this.getPageCache().get("CACHE_KEY_FIELD_MAP_LIST"), Map.class);
            for (Map field : fields == null ? Collections.<Map>emptyList() : fields) {
                if (number.equals(field.get("fieldNumber"))) {
                    Map<String, String> data = new HashMap<>(4);
                    data.put("method", "insertValue");
                    data.put("value", "[" + field.get("fieldName") + "]");
                    data.put("date", String.valueOf(System.currentTimeMillis()));
                    CustomControl conditionEditor = this.getView().getControl("conditioneditor");
                    conditionEditor.setData(data);
                    return;
                }
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Shows the fields and calculated fields in the tree and caches what the editor reads.
     */
    protected void renderFieldTree() {
        List<Map<String, Object>> fields = new ArrayList<>();
        TreeView fieldTree = this.getView().getControl(FIELD_TREE);
        fieldTree.deleteAllNodes();
        for (FieldTreeNode node : this.getTreeFieldNodes()) {
            TreeNode treeNode = this.toTreeNode(null, node, fields);
            if (treeNode != null) {
                fieldTree.addNode(treeNode);
            }
        }
        List<WarnCalFieldBo> calFields = new ArrayList<>();
        String calFieldsStr = HRStringUtils.isEmpty(this.getCalFieldCacheKey()) ? null
                : this.getPageCache().get(this.getCalFieldCacheKey());
        if (HRStringUtils.isNotEmpty(calFieldsStr)) {
            calFields = JSON.parseArray(calFieldsStr, WarnCalFieldBo.class);
        }
        TreeNode calGroup = new TreeNode(null, CAL_FIELD_GROUP, ResManager.loadKDString("计算字段",
                "WarnAdFilterLeftTreeEditPlugin_0", "hrmp-hrcs-warn-formplugin"));
        for (WarnCalFieldBo calField : calFields) {
            if (calField.getSelected()) {
                String name = calField.getFieldName().getLocaleValue();
                fields.add(this.fieldMap(name, calField.getFieldNumber(), calField.getValueType(), null, null));
                calGroup.addChild(new TreeNode(CAL_FIELD_GROUP, calField.getFieldNumber(), name));
            }
        }
        if (!calGroup.getChildren().isEmpty()) {
            fieldTree.addNode(calGroup);
        }

        Map<String, String> nameToNumber = new LinkedHashMap<>();
        Map<String, String> baseDataMap = new HashMap<>();
        Map<String, String> enumMap = new HashMap<>();
        Map<String, Map<String, Object>> numberToField = new HashMap<>();
        for (Map<String, Object> field : fields) {
            String number = (String) field.get("fieldNumber");
            nameToNumber.put((String) field.get("fieldName"), number);
            numberToField.put(number, field);
            if (field.get("baseDataNum") != null) {
                baseDataMap.put(number, (String) field.get("baseDataNum"));
            }
            if (field.get("enumEntityNum") != null) {
                enumMap.put(number, (String) field.get("enumEntityNum"));
            }
        }
        IPageCache pageCache = this.getPageCache();
        pageCache.put("CACHE_KEY_FIELD_MAP_LIST", JSON.toJSONString(fields));
        pageCache.put("CACHE_KEY_FIELD_NAME_TO_NUMBER_MAP", JSON.toJSONString(nameToNumber));
        pageCache.put("CACHE_LEFT_TREE_BASE_DATA_MAP", JSON.toJSONString(baseDataMap));
        pageCache.put("CACHE_LEFT_TREE_ENUM_MAP", JSON.toJSONString(enumMap));
        pageCache.put("CACHE_KEY_FIELD_NUMBER_TO_IDENTITY_MAP", JSON.toJSONString(numberToField));
        pageCache.put("CACHE_KEY_CAL_FIELD_LIST", JSON.toJSONString(calFields));
    }

    /**
     * The node with its selected fields (added to fields as well), or null when it holds none.
     */
    private TreeNode toTreeNode(String parentId, FieldTreeNode node, List<Map<String, Object>> fields) {
        String name = node.getName() == null ? node.getNumber() : node.getName().getLocaleValue();
        TreeNode treeNode = new TreeNode(parentId, node.getNumber(), name);
        if (node.getField()) {
            if (!node.getSelected()) {
                return null;
            }
            fields.add(this.fieldMap(name, node.getNumber(), node.getValueType(), node.getBaseDataNum(),
                    node.getEnumEntityNum()));
            return treeNode;
        }
        List<FieldTreeNode> children = node.getChildren() == null ? Collections.emptyList() : node.getChildren();
        for (FieldTreeNode child : children) {
            TreeNode childNode = this.toTreeNode(node.getNumber(), child, fields);
            if (childNode != null) {
                treeNode.addChild(childNode);
            }
        }
        return treeNode.getChildren().isEmpty() ? null : treeNode;
    }

    private Map<String, Object> fieldMap(String name, String number, String valueType, String baseDataNum,
                                         String enumEntityNum) {
        Map<String, Object> field = new HashMap<>(8);
        field.put("fieldName", name);
        field.put("fieldNumber", number);
        field.put("valueType", valueType);
        field.put("baseDataNum", baseDataNum);
        field.put("enumEntityNum", enumEntityNum);
        return field;
    }
}
