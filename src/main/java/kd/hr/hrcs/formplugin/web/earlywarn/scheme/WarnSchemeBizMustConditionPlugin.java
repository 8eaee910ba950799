/*
 * Embeds the child form hrcs_warnscheme_bizmustcd into the mustconditiondynflex container so the
 * user can enter mandatory conditions on permission-related fields. The field list comes from the
 * chosen warning scene's permission entries. When no scene is set, it comes from the business
 * object's metadata and its permission dimension mappings instead. Condition data goes to the
 * child as a custom parameter and through a page cache key. On save, the child's own save runs
 * first, then the condition data is copied from the cache into mustconditiondata. The child page
 * id is cached so the old page can be closed before a new one is shown and found again on save.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarningSceneService;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeBizMustConditionConstants;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarnSchemeBizMustConditionPlugin extends HRDataBaseEdit implements WarnSchemeBizMustConditionConstants {

  private static final Log LOGGER = LogFactory.getLog(WarnSchemeBizMustConditionPlugin.class);

  @Override
  public void afterBindData(EventObject e) {
    try {
      super.afterBindData(e);
      showMustInputForm();
    } catch (Exception exception) {
      LOGGER.error("afterBindData_ERROR_", exception);
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs args) {
    try {
      super.propertyChanged(args);
      String changeKey = args.getProperty().getName();
      // The field list depends on both scene and business object, so changing either discards the
      // stored conditions before the child page is rebuilt empty.
      if ("warnscene".equals(changeKey)) {
        getModel().setValue("mustconditiondata", null);
        showMustInputForm();
      } else if ("warnbizobj".equals(changeKey)) {
        getModel().setValue("mustconditiondata", null);
        showMustInputForm();
      }
    } catch (Exception exception) {
      LOGGER.error("propertyChanged_ERROR_", exception);
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    try {
      super.beforeDoOperation(args);
      FormOperate source = (FormOperate)args.getSource();
      String operateKey = source.getOperateKey();
      if ("save".equals(operateKey)) {
        // Only save is intercepted; a cached child page id means a condition page is currently
        // shown and must be validated first.
        String childPageId = getPageCache().get("CACHE_KEY_OF_MUST_CONDITION_PAGE_ID");
        if (HRStringUtils.isNotEmpty(childPageId)) {
          IFormView mustConditionPageView = getView().getView(childPageId);
          // The same operation key runs on the child view; a failed result cancels the parent save
          // and shows the child's message.
          OperationResult result = mustConditionPageView.invokeOperation(operateKey);
          if (!result.isSuccess()) {
            args.setCancel(true);
            getView().showTipNotification(result.getMessage());
          } else {
            // 设置子页面数据
            String conditionData =
                new PageCache(getView().getPageId()).get("CACHE_KEY_OF_MUST_CONDITION_DATA");
            // The value is read from this page's cache under the same key that showMustInputForm
            // seeds before opening the child.
            getModel().setValue("mustconditiondata", conditionData);
          }
        }
      }
    } catch (Exception exception) {
      LOGGER.error("beforeDoOperation_ERROR_", exception);
      args.setCancel(true);
    }
  }

  /**
   * Closes any earlier child page, seeds the cache with the current condition data, builds the
   * permission query field list, then either shows a fresh child page in the container or hides
   * the container when no fields qualify.
   */
  private void showMustInputForm() {
    DynamicObject warnSceneDy = (DynamicObject)getModel().getValue("warnscene");
    String mustConditionDataStr = (String)getModel().getValue("mustconditiondata");
    WarningSceneService sceneService = WarningSceneService.getInstance();
    String oldPageId = getPageCache().get("CACHE_KEY_OF_MUST_CONDITION_PAGE_ID");
    try {
      // The cached id is removed only when the old view was still found, and a close failure is
      // logged without stopping the rebuild.
      if (HRStringUtils.isNotEmpty(oldPageId)) {
        IFormView oldMustConditionPageView = getView().getView(oldPageId);
        if (oldMustConditionPageView != null) {
          oldMustConditionPageView.close();
          getPageCache().remove("CACHE_KEY_OF_MUST_CONDITION_PAGE_ID");
        }
      }
    } catch (Exception e) {
      LOGGER.error("CLOSE_OLD_PAGE_ERROR_", e);
    }
    // 将表单中的数据记录到缓存中，子页面中获取
    getView().getPageCache().put("CACHE_KEY_OF_MUST_CONDITION_DATA", mustConditionDataStr);

    // Stays empty when neither scene nor business object is set, which leads to the container
    // being hidden below.
    List<WarnQueryFieldBo> permQueryFields = Lists.newArrayListWithExpectedSize(0);

    if (warnSceneDy != null) {// 预警场景有值
      DynamicObjectCollection permFieldEntry =
          warnSceneDy.getDynamicObjectCollection("warnpermentryentity");
      Map<String, String> permFieldAliasToDimNameMap =
          Maps.newHashMapWithExpectedSize(permFieldEntry.size());
      // Maps each permission field alias in the scene to its data permission name; a later entry
      // with the same alias overwrites an earlier one.
      for (DynamicObject permFieldDy : permFieldEntry) {
        permFieldAliasToDimNameMap.put(permFieldDy.getString("warnfieldalias"),
            permFieldDy.getString("datapermname"));
      }
      List<WarnQueryFieldBo> queryFieldBos =
          sceneService.queryAllQueryFieldsAndAssemble(warnSceneDy);
      for (WarnQueryFieldBo queryFieldBo : queryFieldBos) {
        // Query fields whose alias is absent from the scene's permission entries are dropped; a
        // blank permission name keeps the field under its own name.
        String dimName = permFieldAliasToDimNameMap.get(queryFieldBo.getFieldAlias());
        if (dimName == null) {
          continue;
        }
        if (HRStringUtils.isNotEmpty(dimName)) {
          queryFieldBo.setFieldName(new LocaleString(dimName));
        }
        permQueryFields.add(queryFieldBo);
      }
    } else {
      // 预警场景没值
      DynamicObject bizObjDy = (DynamicObject)getModel().getValue("warnbizobj");
      if (bizObjDy != null) {
        // The business object's id serves as the entity number for dimension mappings, metadata
        // and the join entity.
        String entityNumber = bizObjDy.getString("id");
        Map<String, Map<String, Object>> dimensionMappingByEntity =
            EntityCtrlServiceHelper.getPropDimensionMappingByEntity(entityNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, String> permFieldAliasesToDimMap =
            getPermFieldAliases(dataEntityType, dimensionMappingByEntity);
        WarnJoinEntityBo entityCommonBo = WarnSchemeService.getBizObjJoinEntityBo(entityNumber);
        FieldDefineService service = new FieldDefineService();
        List<FieldTreeNode> entityAllFields = service.getEntityAllFields(
            Lists.newArrayList(new JoinEntityCommonBo[] {entityCommonBo}), null, null);
        // The full field tree is reduced to the permission fields, then converted to query fields
        // and given control types.
        List<FieldTreeNode> bizPermFields =
            getBizPermFields(entityAllFields, permFieldAliasesToDimMap);
        permQueryFields = WarnSchemeService.transFieldTreeNodeToQueryField(bizPermFields);
        AnalyseObjectUtil.setFieldControlType(permQueryFields);
      }
    }

    if (!permQueryFields.isEmpty()) {
      getView().setVisible(Boolean.TRUE, new String[] {"mustconditiondynflex"});
      FormShowParameter formShowParameter = new FormShowParameter();
      // The page id is read from the parameter before showing, so it can be cached and later
      // passed to getView().getView() on save.
      String mustConditionPageId = formShowParameter.getPageId();
      formShowParameter.setFormId("hrcs_warnscheme_bizmustcd");// 加载显示子页面
      // 将表单数据传入子页面
      formShowParameter.setCustomParam("CUSTOM_KEY_MUST_CONDITIONS_VALUE", mustConditionDataStr);
      formShowParameter.setCustomParam("CUSTOM_KEY_CONDITION_QUERY_FIELD_VALUE",
          JSONArray.toJSONString(permQueryFields));
      formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
      formShowParameter.getOpenStyle().setTargetKey("mustconditiondynflex");
      // The child opens in the same status as this form.
      formShowParameter.setStatus(getView().getFormShowParameter().getStatus());
      // 显示子页面
      getView().showForm(formShowParameter);
      getPageCache().put("CACHE_KEY_OF_MUST_CONDITION_PAGE_ID", mustConditionPageId);
    } else {
      getView().setVisible(Boolean.FALSE, new String[] {"mustconditiondynflex"});
    }
  }

  /**
   * Builds a map from field alias to dimension name. The main business field is always added with
   * an empty name, which later keeps that field under its own name. Dimension-mapped properties
   * are added only when their dimension passes the data source checks below.
   */
  private Map<String, String> getPermFieldAliases(MainEntityType dataEntityType,
      Map<String, Map<String, Object>> dimensionMappingByEntity) {
    DataEntityPropertyCollection properties = dataEntityType.getProperties();
    String permField = dataEntityType.getPermissionControlType().getDataDimensionField();
    // The permission control's data dimension field takes precedence; the main org is used only
    // when that field is empty.
    String mainBuField = HRStringUtils.isNotEmpty(permField) ? permField : dataEntityType.getMainOrg();
    //默认加入主业务组织
    Map<String, String> fieldAliases = Maps.newHashMapWithExpectedSize(properties.size());
    if (HRStringUtils.isNotEmpty(mainBuField)) {
      // For example, a main org field "org" becomes alias "org.id", matching the id sub-field
      // alias in the field tree.
      fieldAliases.put(mainBuField + ".id", "");
    }
    if (dimensionMappingByEntity == null) {
      return fieldAliases;
    }
    Map<String, Long> propKeyToDimMap =
        Maps.newHashMapWithExpectedSize(dimensionMappingByEntity.size());
    // Mappings without a dimension id are skipped; duplicate property keys keep the last dimension
    // id seen.
    for (Map<String, Object> dimensionMap : dimensionMappingByEntity.values()) {
      Object dimensionId = dimensionMap.get("dimensionid");
      if (dimensionId == null) {
        continue;
      }
      propKeyToDimMap.put(String.valueOf(dimensionMap.get("propkey")),
          Long.parseLong(String.valueOf(dimensionId)));
    }
    if (propKeyToDimMap.isEmpty()) {
      return fieldAliases;
    }
    DynamicObject[] dimDys = new HRBaseServiceHelper("hrcs_dimension").loadDynamicObjectArray(
        propKeyToDimMap.values().toArray());
    Map<Long, String> dimensionIdToNameMap =
        Maps.newHashMapWithExpectedSize(dimDys.length);
    // Only hrbu dimensions, orgteam dimensions with the given team type, and basedata dimensions
    // on haos_adminorghr get a name; any other dimension has no name and its properties are
    // skipped below.
    for (DynamicObject dimDy : dimDys) {
      String dataSource = dimDy.getString("datasource");
      String dimName = dimDy.getString("name");
      if ("hrbu".equals(dataSource)) {
        dimensionIdToNameMap.put((Long)dimDy.getPkValue(), dimName);
      } else if ("orgteam".equals(dataSource)) {
        DynamicObject teamTypeDy = dimDy.getDynamicObject("teamtype");
        if (teamTypeDy != null && 1010L == (Long)teamTypeDy.getPkValue()) {
          dimensionIdToNameMap.put((Long)dimDy.getPkValue(), dimName);
        }
      } else if ("basedata".equals(dataSource)) {
        DynamicObject bizEntityDy = dimDy.getDynamicObject("entitytype");
        if (bizEntityDy != null && "haos_adminorghr".equals(bizEntityDy.getPkValue())) {
          dimensionIdToNameMap.put((Long)dimDy.getPkValue(), dimName);
        }
      }
    }
    for (Map.Entry<String, Long> propKeyToDim : propKeyToDimMap.entrySet()) {
      String permFieldAlias = propKeyToDim.getKey();
      Long dimensionId = propKeyToDim.getValue();
      String dimName = dimensionIdToNameMap.get(dimensionId);
      if (HRStringUtils.isEmpty(dimName)) {
        continue;
      }
      // For a key such as "entry.dept", "entry" must be an entry property. If "dept" is base data,
      // the alias becomes "entry.dept.id". A key like "x." splits into one part and is skipped.
      if (permFieldAlias.contains(".")) {
        // 分录字段
        String[] keys = permFieldAlias.split("\\.");
        String prefix = keys[0];
        DynamicProperty property = dataEntityType.getProperty(prefix);
        if (!(property instanceof EntryProp) || keys.length <= 1) {
          continue;
        }
        String secondPrefix = keys[1];
        DynamicObjectType entryPropertyType =
            ((EntryProp)property).getDynamicCollectionItemPropertyType();
        DynamicProperty secondPrefixProperty = entryPropertyType.getProperty(secondPrefix);
        if (secondPrefixProperty instanceof BasedataProp) {
          fieldAliases.put(permFieldAlias + ".id", dimName);
        } else {
          fieldAliases.put(permFieldAlias, dimName);
        }
      } else {
        // Top-level base data properties also get the ".id" suffix so the alias matches the id
        // node in the field tree.
        DynamicProperty property = dataEntityType.getProperty(permFieldAlias);
        if (property instanceof BasedataProp) {
          fieldAliases.put(permFieldAlias + ".id", dimName);
        } else {
          fieldAliases.put(permFieldAlias, dimName);
        }
      }
    }
    return fieldAliases;
  }

  /**
   * Walks the field tree depth first and returns a flat list. A node whose alias is in the map is
   * taken as a leaf: its children are cleared and its name may be replaced. Any other node is
   * searched through its children. The passed nodes are changed in place. A null map yields an
   * empty list.
   */
  private List<FieldTreeNode> getBizPermFields(List<FieldTreeNode> entityAllFields,
      Map<String, String> permFieldAliasesToDimMap) {
    if (entityAllFields == null) {
      return Lists.newArrayListWithExpectedSize(0);
    }
    List<FieldTreeNode> fieldTreeNodes = Lists.newArrayListWithExpectedSize(10);
    for (FieldTreeNode field : entityAllFields) {
      String fieldAlias = field.getFieldAlias();
      if (permFieldAliasesToDimMap != null) {
        String dimName = permFieldAliasesToDimMap.get(fieldAlias);
        if (dimName != null) {
          field.setChildren(null);
          if (HRStringUtils.isNotEmpty(dimName)) {
            field.setName(new LocaleString(dimName));
          }
          fieldTreeNodes.add(field);
        } else {
          List<FieldTreeNode> children = field.getChildren();
          if (children != null && !children.isEmpty()) {
            fieldTreeNodes.addAll(getBizPermFields(children, permFieldAliasesToDimMap));
          }
        }
      }
    }
    return fieldTreeNodes;
  }
}
