package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * The field trees and the editors of the message page of a push channel. The query-field tree is
 * built from the page cache the page fills when it opens: the query fields (queryFields) under
 * their join entity (joinEntities; a field whose alias starts with the entity's alias), or under
 * their own entity when no join entity holds them, and the selected calculated fields
 * (calculateFields) under a node of their own. The system-parameter tree holds what a message
 * has besides its records: its receiver. A leaf's id is the token of the field in a stored text
 * without its "#" (the field alias, the calculated field's number); its text is "name | id".
 */
public class WarnMsgProcessor {

    private static final String PROJECT = "hrmp-hrcs-warn-formplugin";

    private static final String CAL_FIELD_NODE = "calculateFields";

    private static final String SYS_PARAM_NODE = "sysparam";

    /**
     * The receiver of the message: the messages of a scheme are grouped by receiver.
     */
    private static final String RECEIVER_PARAM = "sys_receiver";

    private final IFormView view;

    private List<TreeNode> queryFieldNodes;

    private List<TreeNode> sysParamNodes;

    /**
     * Field id to its name in every language, for the message table's column titles.
     */
    private Map<String, LocaleString> nodeIdToMultiLang;

    public WarnMsgProcessor(IFormView view) {
        this.view = view;
    }

    /**
     * Builds both trees and caches each field's names as nodeIdToMultiLangCache; returns the
     * top nodes of the query-field tree.
     */
    public List<TreeNode> getFieldAllTreeNodes() {
        buildNodes();
        view.getPageCache().put("nodeIdToMultiLangCache", JSON.toJSONString(nodeIdToMultiLang));
        return queryFieldNodes;
    }

    /**
     * Shows the built nodes in the trees queryfieldtree and sysparamtree, the top nodes expanded.
     */
    public void initTreeControl() {
        fillTree("queryfieldtree", queryFieldNodes);
        fillTree("sysparamtree", sysParamNodes);
    }

    /**
     * Stored token ("#" + leaf id) to the leaf's text, the longest token first, so that a token
     * that begins another one ("#a.org" in "#a.org.id") is replaced after it.
     */
    public Map<String, String> getAliasToName() {
        if (queryFieldNodes == null) {
            buildNodes();
        }
        List<TreeNode> leaves = new ArrayList<>();
        collectLeaves(queryFieldNodes, leaves);
        collectLeaves(sysParamNodes, leaves);
        leaves.sort(Comparator.comparingInt((TreeNode leaf) -> leaf.getId().length()).reversed());
        Map<String, String> aliasToName = new LinkedHashMap<>();
        leaves.forEach(leaf -> aliasToName.put("#" + leaf.getId(), leaf.getText()));
        return aliasToName;
    }

    /**
     * Sends text to an editor control of the page: method "init" replaces its text, "insert" puts
     * the text at its caret; viewStatus is the page's status name. extData (may be null) adds keys.
     */
    public void updateMsgContentTextData(String controlKey, String method, String text, String viewStatus,
                                         Map<String, Object> extData) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(8);
        data.put("method", method);
        data.put("text", text);
        data.put("viewStatus", viewStatus);
        data.put("times", System.currentTimeMillis());
        if (extData != null) {
            data.putAll(extData);
        }
        CustomControl control = view.getControl(controlKey);
        control.setData(data);
    }

    private void buildNodes() {
        List<WarnQueryFieldBo> queryFields = list("queryFields", WarnQueryFieldBo.class);
        List<WarnJoinEntityBo> joinEntities = list("joinEntities", WarnJoinEntityBo.class);
        nodeIdToMultiLang = new LinkedHashMap<>();
        Map<String, TreeNode> groups = new LinkedHashMap<>();
        joinEntities.forEach(entity -> groups.put(entity.getEntityAlias(),
                new TreeNode(null, entity.getEntityAlias(), entity.getDisplayName())));
        for (WarnQueryFieldBo field : queryFields) {
            TreeNode group = joinEntities.stream()
                    .filter(entity -> field.getFieldAlias().startsWith(entity.getEntityAlias() + "."))
                    .findFirst().map(entity -> groups.get(entity.getEntityAlias()))
                    .orElseGet(() -> groups.computeIfAbsent(field.getEntityNumber(),
                            number -> new TreeNode(null, number, field.getEntityName())));
            addLeaf(group, field.getFieldAlias(), field.getFieldName());
        }
        TreeNode calGroup = new TreeNode(null, CAL_FIELD_NODE, ResManager.loadKDString("计算字段", "WarnMsgProcessor_0", PROJECT));
        list("calculateFields", WarnCalFieldBo.class).stream().filter(WarnCalFieldBo::getSelected)
                .forEach(field -> addLeaf(calGroup, field.getFieldNumber(), field.getFieldName()));
        groups.put(CAL_FIELD_NODE, calGroup);
        queryFieldNodes = new ArrayList<>();
        groups.values().stream().filter(group -> !group.getChildren().isEmpty()).forEach(queryFieldNodes::add);

        TreeNode sysGroup = new TreeNode(null, SYS_PARAM_NODE, ResManager.loadKDString("系统参数", "WarnMsgProcessor_1", PROJECT));
        sysGroup.addChild(new TreeNode(SYS_PARAM_NODE, RECEIVER_PARAM,
                ResManager.loadKDString("消息接收人", "WarnMsgProcessor_2", PROJECT) + " | " + RECEIVER_PARAM));
        sysParamNodes = Collections.singletonList(sysGroup);
    }

    private void addLeaf(TreeNode group, String id, LocaleString name) {
        group.addChild(new TreeNode(group.getId(), id, name + " | " + id));
        nodeIdToMultiLang.put(id, name);
    }

    private <T> List<T> list(String cacheKey, Class<T> type) {
        String json = view.getPageCache().get(cacheKey);
        return HRStringUtils.isEmpty(json) ? Collections.emptyList() : JSON.parseArray(json, type);
    }

    private void fillTree(String key, List<TreeNode> nodes) {
        TreeView tree = view.getControl(key);
        tree.deleteAllNodes();
        for (TreeNode node : nodes) {
            tree.addNode(node);
            tree.expand(node.getId());
        }
    }

    private static void collectLeaves(List<TreeNode> nodes, List<TreeNode> leaves) {
        for (TreeNode node : nodes) {
            if (node.getChildren().isEmpty()) {
                leaves.add(node);
            } else {
                collectLeaves(node.getChildren(), leaves);
            }
        }
    }
}
