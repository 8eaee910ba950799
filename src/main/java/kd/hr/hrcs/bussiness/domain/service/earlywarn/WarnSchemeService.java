/*
 * Reads the stored warning schemes, their message configurations and what they reference.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.FieldDefineService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarnSchemeService {

    private WarnSchemeService() {
    }

    // ---- template edit form (objecttpl)

    /**
     * A field in a message text: "#alias" or "[#alias]".
     */
    private static final Pattern MSG_FIELD = Pattern.compile("#([A-Za-z0-9_.]+)");

    /**
     * The schemes of the scene; given the id of a template (as the template form passes it), the
     * schemes of all scenes made from that template.
     */
    public static DynamicObject[] getSceneRefSchemeDys(Long id) {
        Set<Object> sceneIds = new HashSet<>();
        sceneIds.add(id);
        for (DynamicObject scene : WarnObjTplService.scenes(id)) {
            sceneIds.add(scene.getPkValue());
        }
        return new HRBaseServiceHelper("hrcs_warnscheme")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "in", sceneIds)});
    }

    /** The message configurations of the schemes. */
    public static DynamicObject[] getSchemeMsgConfDys(Object[] schemeIds) {
        return new HRBaseServiceHelper("hrcs_warnmsgconf")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("sourceid", "in", schemeIds)});
    }

    /** The aliases the scheme's own conditions (its calculated fields) reference. */
    public static Collection<String> getSchemeDyBCRefFieldAlias(DynamicObject scheme) {
        Set<String> aliases = new HashSet<>();
        for (DynamicObject row : WarnChildRecords.load(WarnChildRecords.CAL_FIELD, scheme.getPkValue())) {
            WarnCalFieldBo field = WarnChildRecords.toCalField(row, true);
            aliases.addAll(field.getRefEntityFields());
            field.getRefCalculateFields().forEach(ref -> aliases.add(ref.getFieldNumber()));
        }
        return aliases;
    }

    /** The aliases named in the texts of the message configuration. */
    public static Collection<String> getMsgConfigRefFieldAlias(DynamicObject msgConf) {
        Set<String> aliases = new HashSet<>();
        for (String key : new String[]{"msgtitle", "msgmain", "msgtabletitle", "msgconclusion"}) {
            Matcher matcher = MSG_FIELD.matcher(String.valueOf(msgConf.getString(key)));
            while (matcher.find()) {
                aliases.add(matcher.group(1));
            }
        }
        return aliases;
    }

    // ---- message page (scene/WarnSceneMsgPlugin)

    /** The rows of the message table: channel, titleline, dataline ("#" + alias), seqrule. */
    public static final String MSG_TABLE = "hrcs_warnmsgtable";

    /** The message-table rows of the scheme (or scene) for the channel, in their saved order. */
    public static DynamicObject[] queryMsgTableCollection(long sourceId, String sourceType, String channel) {
        return new HRBaseServiceHelper(MSG_TABLE).query("channel,titleline,dataline,seqrule", new QFilter[]{
            new QFilter("sourceid", "=", sourceId), new QFilter("sourcetype", "=", sourceType),
            new QFilter("channel", "=", channel)});
    }

    /**
     * The query fields of a business object: every field of the entity, a base-data field by its
     * id, number and name; aliases are "<entity number>.<field path>".
     */
    public static List<WarnQueryFieldBo> getQueryFieldByEntity(String entityNumber) {
        List<WarnQueryFieldBo> fields = new ArrayList<>();
        addQueryFields(new FieldDefineService().getEntityFiledBo(entityNumber, entityNumber, true, null).getChildren(), fields);
        return fields;
    }

    private static void addQueryFields(List<FieldTreeNode> nodes, List<WarnQueryFieldBo> fields) {
        for (FieldTreeNode node : nodes == null ? Collections.<FieldTreeNode>emptyList() : nodes) {
            if (!node.getField()) {
                addQueryFields(node.getChildren(), fields);
                continue;
            }
            WarnQueryFieldBo field = new WarnQueryFieldBo();
            field.setFieldAlias(node.getFieldAlias());
            field.setFieldNumber(node.getFieldAlias());
            field.setFieldName(node.getName());
            field.setFieldPath(node.getFieldPath());
            field.setEntityNumber(node.getEntityNumber());
            field.setEntityName(node.getEntityName());
            field.setValueType(node.getValueType());
            field.setControlType(node.getControlType());
            field.setBaseDataNum(node.getBaseDataNum());
            field.setBaseDataIdType(node.getBaseDataIdType());
            fields.add(field);
        }
    }

    // ---- scene edit form (scene)

    /** The names of the schemes made from the scene. */
    public static List<String> getSceneRelSchemeNames(Object scenePk) {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_warnscheme")
                        .loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "=", scenePk)}))
                .map(scheme -> scheme.getString("name")).collect(Collectors.toList());
    }

    // ---- scheme must-conditions (scheme)

    /**
     * The business object as the single main entity of its own query. It has no alias, so its
     * fields go by their own paths ("org.id"), as the scheme's conditions name them.
     */
    public static WarnJoinEntityBo getBizObjJoinEntityBo(String entityNumber) {
        WarnJoinEntityBo entity = new WarnJoinEntityBo();
        entity.setEntityNumber(entityNumber);
        entity.setDisplayName(EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName().getLocaleValue());
        entity.setVirtualEntity(false);
        entity.setIndex(0);
        entity.setType("main");
        return entity;
    }

    /**
     * The query fields of the field nodes, copied as the scene designer copies them. A node of
     * referenced base data that carries no complex type gets that of its base data.
     */
    public static List<WarnQueryFieldBo> transFieldTreeNodeToQueryField(List<FieldTreeNode> nodes) {
        List<WarnQueryFieldBo> fields = new ArrayList<>(nodes.size());
        for (FieldTreeNode node : nodes) {
            WarnQueryFieldBo field = new WarnQueryFieldBo();
            field.setFieldName(node.getName());
            field.setFieldNumber(node.getFieldAlias());
            field.setEntityNumber(node.getEntityNumber());
            field.setEntityName(node.getEntityName());
            field.setFieldAlias(node.getFieldAlias());
            field.setFieldPath(node.getFieldPath());
            field.setValueType(node.getValueType());
            field.setBaseDataNum(node.getBaseDataNum());
            field.setBaseDataIdType(node.getBaseDataIdType());
            String complexType = node.getComplexType();
            if (complexType == null) {
                complexType = node.getBaseDataNum() == null ? FieldComplexType.NORMAL.getValue()
                        : AnalyseObjectUtil.getBaseDataType(node.getBaseDataNum());
            }
            field.setComplexType(complexType);
            fields.add(field);
        }
        return fields;
    }
}
