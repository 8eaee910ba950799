/*
 * Stand-in for the HR platform library, not the library: builds the field trees of the entity
 * designer from the entity metadata, and the data-source tree from the entities whose metadata
 * names a "cloud". An entity node (number = the entity's alias in the query) holds one node per
 * field; a base-data field is a group node holding its id, number and name; the main entity also
 * shows its entries. Field aliases are "<entity alias>.<field path>"; an entity given without an
 * alias (a business object queried on its own) gives plain field paths.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class FieldDefineService {

    /**
     * Whether person fields offer the HR person query; the stand-in's entities have no person
     * reference that would add fields for it, so the flag is only kept.
     */
    private boolean showHRPersonQuery;

    /**
     * Whether field nodes carry their complex type (normal or base data).
     */
    private boolean setComplexType;

    public void setShowHRPersonQuery(boolean showHRPersonQuery) {
        this.showHRPersonQuery = showHRPersonQuery;
    }

    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    /** The field tree of one entity under its alias; fields in refFieldKeys (may be null) are disabled. */
    public FieldTreeNode getEntityFiledBo(String entityNumber, String entityAlias, boolean isMain, Set<String> refFieldKeys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        FieldTreeNode entityNode = new FieldTreeNode();
        entityNode.setName(type.getDisplayName());
        entityNode.setNumber(entityAlias);
        entityNode.setEntityNumber(entityNumber);
        entityNode.setEntityName(type.getDisplayName().getLocaleValue());
        entityNode.setChildren(fields(type, entityNode, entityAlias == null ? "" : entityAlias + ".", "", isMain,
                refFieldKeys == null ? Collections.emptySet() : refFieldKeys));
        return entityNode;
    }

    /**
     * The field trees of all joined entities; the fields of the query are marked selected (and
     * keep the names the user gave them).
     */
    public List<FieldTreeNode> getEntityAllFields(List<JoinEntityCommonBo> joinEntities, List<QueryFieldCommonBo> queryFields,
                                                  Set<String> refFieldKeys) {
        Map<String, QueryFieldCommonBo> selected = new LinkedHashMap<>();
        for (QueryFieldCommonBo field : queryFields == null ? Collections.<QueryFieldCommonBo>emptyList() : queryFields) {
            selected.put(field.getFieldAlias(), field);
        }
        List<FieldTreeNode> trees = new ArrayList<>();
        for (JoinEntityCommonBo entity : joinEntities == null ? Collections.<JoinEntityCommonBo>emptyList() : joinEntities) {
            FieldTreeNode tree = getEntityFiledBo(entity.getEntityNumber(), entity.getEntityAlias(),
                    "main".equals(entity.getType()), refFieldKeys);
            markSelected(tree, selected);
            trees.add(tree);
        }
        return trees;
    }

    /** As the three-argument form, with no field disabled; takes lists of subclasses of the beans. */
    public List<FieldTreeNode> getEntityAllFields(List<? extends JoinEntityCommonBo> joinEntities,
                                                  List<? extends QueryFieldCommonBo> queryFields) {
        return getEntityAllFields(new ArrayList<JoinEntityCommonBo>(joinEntities),
                queryFields == null ? null : new ArrayList<QueryFieldCommonBo>(queryFields), null);
    }

    private static void markSelected(FieldTreeNode node, Map<String, QueryFieldCommonBo> selected) {
        QueryFieldCommonBo field = node.getField() ? selected.get(node.getFieldAlias()) : null;
        if (field != null) {
            node.setSelected(true);
            if (field.getFieldName() != null) {
                node.setName(field.getFieldName());
            }
        }
        for (FieldTreeNode child : node.getChildren() == null ? Collections.<FieldTreeNode>emptyList() : node.getChildren()) {
            markSelected(child, selected);
        }
    }

    private List<FieldTreeNode> fields(DynamicObjectType type, FieldTreeNode entity, String aliasPrefix, String pathPrefix,
                                       boolean withEntries, Set<String> refFieldKeys) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String path = pathPrefix + property.getName();
            if (property instanceof MulBasedataProp || (property instanceof EntryProp && !withEntries)
                    || "seq".equals(property.getName()) && !pathPrefix.isEmpty()) {
                continue;
            }
            if (property instanceof EntryProp || property instanceof BasedataProp) {
                FieldTreeNode group = node(entity, aliasPrefix + property.getName(), path, property.getDisplayName());
                DynamicObjectType inner = property instanceof EntryProp
                        ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
                String target = property instanceof BasedataProp ? ((BasedataProp) property).getBaseEntityId() : null;
                List<FieldTreeNode> children = inner != null
                        ? fields(inner, entity, group.getFieldAlias() + ".", path + ".", false, refFieldKeys)
                        : baseDataFields(entity, group, target, refFieldKeys);
                group.setChildren(children);
                nodes.add(group);
                continue;
            }
            FieldTreeNode field = node(entity, aliasPrefix + property.getName(), path, property.getDisplayName());
            field.setField(true);
            field.setValueType(valueType(property));
            if (setComplexType) {
                field.setComplexType(FieldComplexType.NORMAL.getValue());
            }
            field.setControlType(AnalyseObjectUtil.getControlType(property, null));
            disable(field, refFieldKeys);
            nodes.add(field);
        }
        return nodes;
    }

    /** The id, number and name of the referenced base data, as fields of the referring entity. */
    private List<FieldTreeNode> baseDataFields(FieldTreeNode entity, FieldTreeNode group, String target, Set<String> refFieldKeys) {
        List<FieldTreeNode> nodes = new ArrayList<>();
        if (!EntityMetadataCache.exists(target)) {
            return nodes;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(target);
        IDataEntityProperty pk = type.getProperty("id");
        for (String name : new String[]{"id", "number", "name"}) {
            IDataEntityProperty property = type.getProperty(name);
            if (property == null) {
                continue;
            }
            LocaleString caption = new LocaleString(group.getName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue());
            FieldTreeNode field = node(entity, group.getFieldAlias() + "." + name, group.getFieldPath() + "." + name, caption);
            field.setField(true);
            field.setValueType(valueType(property));
            field.setBaseDataNum(target);
            field.setBaseDataIdType(valueType(pk));
            if (setComplexType) {
                field.setComplexType(AnalyseObjectUtil.getBaseDataType(target));
            }
            field.setControlType(AnalyseObjectUtil.getControlType(null, FieldComplexType.BASE_DATA.getValue()));
            disable(field, refFieldKeys);
            nodes.add(field);
        }
        return nodes;
    }

    private static FieldTreeNode node(FieldTreeNode entity, String alias, String path, LocaleString name) {
        FieldTreeNode node = new FieldTreeNode();
        node.setName(name);
        node.setNumber(alias);
        node.setFieldAlias(alias);
        node.setFieldPath(path);
        node.setEntityNumber(entity.getEntityNumber());
        node.setEntityName(entity.getEntityName());
        return node;
    }

    private static void disable(FieldTreeNode field, Set<String> refFieldKeys) {
        if (refFieldKeys.contains(field.getFieldAlias())) {
            field.setDisabled(Boolean.TRUE);
        }
    }

    private static String valueType(IDataEntityProperty property) {
        DataTypeEnum type = DataTypeEnum.STRING;
        if (property instanceof MuliLangTextProp) {
            type = DataTypeEnum.LOCALESTRING;
        } else if (property instanceof TextProp) {
            type = DataTypeEnum.STRING;
        } else if (property instanceof IntegerProp) {
            type = DataTypeEnum.INTEGER;
        } else if (property instanceof LongProp) {
            type = DataTypeEnum.LONG;
        } else if (property instanceof DecimalProp) {
            type = DataTypeEnum.BIGDECIMAL;
        } else if (property instanceof DateProp) {
            type = DataTypeEnum.DATETIME;
        } else if (property instanceof BooleanProp) {
            type = DataTypeEnum.BOOLEAN;
        }
        return type.getDataTypeKey();
    }

    /** The clouds named in the entity metadata ("cloud"), each with its entities. */
    public List<DataSourceCloudBo> getDataSourceTree() {
        Map<String, DataSourceCloudBo> clouds = new LinkedHashMap<>();
        for (String number : EntityMetadataCache.getAllEntityNumbers()) {
            JSONObject definition = EntityMetadataCache.readJson("metadata/" + number + ".json");
            String cloud = definition.getString("cloud");
            if (cloud == null) {
                continue;
            }
            Map<String, String> entity = new LinkedHashMap<>();
            entity.put("number", number);
            entity.put("name", definition.getString("name"));
            clouds.computeIfAbsent(cloud, name -> {
                DataSourceCloudBo bo = new DataSourceCloudBo();
                bo.setName(name);
                return bo;
            }).getEntities().add(entity);
        }
        return new ArrayList<>(clouds.values());
    }

    /** All entities of the clouds, in order. */
    public Object getAllEntities(List<DataSourceCloudBo> clouds) {
        List<Map<String, String>> entities = new ArrayList<>();
        for (DataSourceCloudBo cloud : clouds) {
            entities.addAll(cloud.getEntities());
        }
        return entities;
    }
}
