/*
 * Backs a pick-a-field dialog for early-warning expressions. A tree on the left is built from join
 * entities that the parent view caches under "joinEntities". A list on the right is served by a
 * WarnSelectFieldProvider, which is filled with the parent's cached "selectFields" list, a
 * tree-node-to-entity-alias map cached by loadTreeData, and the last clicked node id. Clicking a
 * node caches its id and refreshes the list. Closing sends the selected field map back to the
 * parent.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSelectQueryFieldConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.formplugin.web.earlywarn.expfield.provider.WarnSelectFieldProvider;

import org.apache.commons.lang3.exception.ExceptionUtils;

@ExcludeFromJacocoGeneratedReport
public class WarnSelectQueryFieldTreeListPlugin extends AbstractTreeListPlugin implements WarnCalFieldConstants, WarnSelectQueryFieldConstants{

	private static final Log LOGGER = LogFactory.getLog(WarnSelectQueryFieldTreeListPlugin.class);

	/**
	 * Set only by showFieldList for non-empty ids; loadTreeData uses it to refocus that node when
	 * the tree is rebuilt, and falls back to the root while it is null.
	 */
	private String currentNodeId;

	@Override
	public void beforeBindData(EventObject e) {
		// Errors are logged and swallowed, so a failed load leaves an empty tree instead of
		// breaking the form.
		try {
			super.beforeBindData(e);
			loadTreeData();
		} catch (Exception e1) {
			LOGGER.error("error_", e1);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		try {
			super.beforeCreateListDataProvider(args);
			WarnSelectFieldProvider warnSelectFieldProvider = new WarnSelectFieldProvider();
			// Without a parent view, the provider is still installed, but its field list and maps
			// stay empty.
			if (null != getView() && null != getView().getParentView()) {
				String selectFieldStr = getView().getParentView().getPageCache().get("selectFields");
				if(HRStringUtils.isNotEmpty(selectFieldStr)) {
					// The order of this list matters, because beforeClosed reads it by position,
					// using the selected row's primary key as the index.
					warnSelectFieldProvider.getFieldMap().addAll(SerializationUtils.fromJsonString(selectFieldStr, List.class));
				}

				// Holds the node-id-to-entity-alias map that loadTreeData writes; if the tree has
				// not been built yet, the provider's map stays empty.
				String treeNodeIdToEntityAliasStr = getPageCache().get("CACHE_TREE_NODE_ID_TO_ENTITY_NUMBER_MAP");
				if(HRStringUtils.isNotEmpty(treeNodeIdToEntityAliasStr)) {
					warnSelectFieldProvider.getTreeNodeIdMap().putAll(SerializationUtils.fromJsonString(treeNodeIdToEntityAliasStr, Map.class));
				}

				// Written by showFieldList, so a newly created provider still filters by the last
				// clicked node.
				String treeNodeId = getView().getPageCache().get("treeNodeId");
				if(HRStringUtils.isNotEmpty(treeNodeId)) {
					warnSelectFieldProvider.setCurTreeNodeId(treeNodeId);
				}
			}
			args.setListDataProvider(warnSelectFieldProvider);
		} catch (Exception ex) {
			LOGGER.error("FunctionBizEntityList_beforeCreateListDataProvider_error_{}", ExceptionUtils.getStackTrace(ex));
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		try {
			super.treeNodeClick(evt);
			Control source = (Control) evt.getSource();
			// Only clicks from the "treeview" control change the list.
			if ("treeview".equals(source.getKey())) {
				String nodeId = (String) evt.getNodeId();
				showFieldList(nodeId);
			}
		} catch (Exception e) {
			LOGGER.error("error_", e);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		try {
			super.beforeClosed(e);
			BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectRows = billList.getSelectedRows();
			if (null != selectRows && selectRows.size() > 0) {
				// Only the first selected row counts, and its primary key must parse as an int
				// index into the parent's field list; for example, key "2" returns the third map.
				Object pkid = billList.getSelectedRows().get(0).getPrimaryKeyValue();
				String value = getView().getParentView().getPageCache().get("selectFields");
				if (HRStringUtils.isNotEmpty(value)) {
					List<Map<String, Object>> fieldList = SerializationUtils.fromJsonString(value, List.class);
					int idx = Integer.parseInt(String.valueOf(pkid));
					// An index past the end returns nothing, and the dialog closes without sending
					// data back.
					if (fieldList.size() > idx) {
						Map<String, Object> map = fieldList.get(idx);
						getView().returnDataToParent(map);
					}
				}
			}
		} catch (Exception e1) {
			LOGGER.error("error_", e1);
		}
	}

	private void showFieldList(String nodeId) {
		// Cached first, so a provider created later sees the same node as the one updated here.
		getPageCache().put("treeNodeId", nodeId);
		BillList billList = this.getControl("billlistap");
		IListDataProvider provider = billList.getListModel().getProvider();
		if(provider instanceof WarnSelectFieldProvider) {
			((WarnSelectFieldProvider)provider).setCurTreeNodeId(nodeId);
		}
		// An empty id is still cached and passed to the provider, but it neither refreshes the
		// list nor changes currentNodeId.
		if (StringUtils.isNotEmpty(nodeId)) {
			this.currentNodeId = nodeId;
			this.getView().updateView("billlistap");
		}
	}

	private void loadTreeData() {
		TreeView entityTree = this.getView().getControl("treeview");
		entityTree.deleteAllNodes();
		if (null != getView() && null != getView().getParentView()) {
			String joinEntitiesStr = getView().getParentView().getPageCache().get("joinEntities");
			if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
				List<WarnJoinEntityBo> entityBos = JSONArray.parseArray(joinEntitiesStr,
						WarnJoinEntityBo.class);
				// The tree is built in one pass that accepts entries in any order. If child B
				// arrives before its parent A, B is parked under "A" in parentToChildrenMap, and A
				// adopts that list when it is created. Children that arrive after their parent
				// attach to it directly.
				Map<String, TreeNode> treeNodeMap = Maps.newHashMapWithExpectedSize(entityBos.size());
				Map<String, List<TreeNode>> parentToChildrenMap = Maps.newHashMapWithExpectedSize(entityBos.size());
				Map<String, String> treeNodeIdToEntityAliasMap = Maps.newHashMapWithExpectedSize(entityBos.size());
				String rootId = null;
				for(WarnJoinEntityBo entityBo : entityBos) {
					// A missing parent long number becomes "", which marks the node as a root.
					String parentNodeId = HRStringUtils.isNotEmpty(entityBo.getParentLongNumber()) ? entityBo.getParentLongNumber() : "";
					TreeNode node = new TreeNode(parentNodeId, entityBo.getLongNumber(), entityBo.getDisplayName());
					treeNodeMap.put(node.getId(), node);
					treeNodeIdToEntityAliasMap.put(node.getId(), entityBo.getEntityAlias());
					List<TreeNode> childNodes = parentToChildrenMap.get(node.getId());
					if (childNodes != null) {
						node.addChildren(childNodes);
					}
					// 处理非根节点
					if (HRStringUtils.isNotEmpty(parentNodeId)) {
						// 初始化的节点如果没有父节点,说明要么是根节点,要么该节点父节点未初始化,父节点未初始化暂时缓存子节点,后续父节点初始化后再把先前缓存的子节点加上
						TreeNode parentNode = treeNodeMap.get(parentNodeId);
						if (parentNode == null) {
							List<TreeNode> parentChildrenNodes = parentToChildrenMap.getOrDefault(parentNodeId,
									Lists.newArrayListWithExpectedSize(entityBos.size()));
							parentChildrenNodes.add(node);
							parentToChildrenMap.put(parentNodeId, parentChildrenNodes);
							// A level-0 entry whose parent never appears is still promoted to
							// root, and its parent id is cleared; it also stays parked under that
							// missing parent's id.
							if (null != entityBo.getLevel() && entityBo.getLevel() == 0) {
								rootId = node.getId();
								node.setParentid("");
							}
						} else {
							parentNode.addChild(node);
						}
					} else {
						// If several entries have no parent, the last one wins, and only that one
						// is added to the tree.
						rootId = node.getId();
					}
				}
				if (rootId != null) {
					TreeNode rootNode = treeNodeMap.get(rootId);
					entityTree.addNode(rootNode);
					// On a rebuild, the previously clicked node is focused if it still exists; if
					// it is gone, no node gets focus.
					if (currentNodeId != null) {
						TreeNode currentNode = treeNodeMap.get(currentNodeId);
						if (currentNode != null) {
							entityTree.focusNode(currentNode);
							entityTree.expand(currentNodeId);
						}
					} else {
						entityTree.focusNode(rootNode);
						entityTree.expand(rootId);
					}
				}
				// Written even when no root was found, so the provider always gets the latest
				// alias map for this page.
				getPageCache().put("CACHE_TREE_NODE_ID_TO_ENTITY_NUMBER_MAP", SerializationUtils.toJsonString(treeNodeIdToEntityAliasMap));
			}
		}
	}


}
