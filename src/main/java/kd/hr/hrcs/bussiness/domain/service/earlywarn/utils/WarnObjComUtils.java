/*
 * Helpers shared by the template and scene forms.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

public class WarnObjComUtils {

    private WarnObjComUtils() {
    }

    // ---- template edit form (objecttpl)

    /** Entry of the data-permission fields of the source business function. */
    private static final String PERM_ENTRY = "warnpermentryentity";

    /** The aliases of the query fields that the data filter (rule condition JSON) tests. */
    public static Set<String> getDataFilterRefFieldAlias(String dataFilter, List<WarnQueryFieldBo> queryFields) {
        return getDataFilterRefField(dataFilter, queryFields);
    }

    /** The same for a set of fields; an empty filter references none. The set may be changed. */
    public static Set<String> getDataFilterRefField(String dataFilter, Collection<WarnQueryFieldBo> fields) {
        if (HRStringUtils.isEmpty(dataFilter)) {
            return new HashSet<>();
        }
        Set<String> params = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class).getConditionList()
                .stream().map(ConditionInfo::getParam).collect(Collectors.toSet());
        return fields.stream().filter(field -> params.contains(field.getHRFilterParam()))
                .map(WarnQueryFieldBo::getFieldAlias).collect(Collectors.toCollection(HashSet::new));
    }

    /** Names the business function whose data permission the entry lists ("" for none). */
    public static void setDataPermHeader(HRDataBaseEdit plugin, String name) {
        plugin.getView().updateControlMetadata(PERM_ENTRY, Collections.singletonMap("caption", name));
    }

    /**
     * Lists in the data-permission entry the fields of the entity that permission can be granted
     * on, its base-data references: one row each, with the field alias (the prefix, or the entity
     * number, before the field name) and the field's name. The app does not change the rows.
     */
    public static void changeWarnFormEntityEntry(IDataModel model, IPageCache pageCache, IFormView view,
                                                 String entityNumber, String fieldAliasPrefix, String bizAppId) {
        model.deleteEntryData(PERM_ENTRY);
        String prefix = fieldAliasPrefix == null ? entityNumber : fieldAliasPrefix;
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            if (property instanceof BasedataProp) {
                DynamicObject row = model.getEntryEntity(PERM_ENTRY).addNew();
                row.set("warnfieldalias", prefix + "." + property.getName());
                row.set("datapermname", property.getDisplayName().getLocaleValue());
            }
        }
        view.updateView(PERM_ENTRY);
    }

    // ---- scene edit form (scene)

    /**
     * The given aliases that the message configurations of the schemes name ("[#alias]" or
     * "#alias"). A matched alias leaves fieldAlias, so it counts for one configuration only, and
     * that configuration's scheme goes to refSchemeIds. No scheme, no reference.
     */
    public static Set<String> getDelMsgRefFieldAlias(Set<Long> schemeIds, Set<Long> refSchemeIds, Set<String> fieldAlias) {
        Set<String> result = new HashSet<>();
        if (schemeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject msgConf : WarnSchemeService.getSchemeMsgConfDys(schemeIds.toArray())) {
            Set<String> matches = WarnSchemeService.getMsgConfigRefFieldAlias(msgConf).stream()
                    .filter(fieldAlias::contains).collect(Collectors.toSet());
            if (!matches.isEmpty()) {
                fieldAlias.removeAll(matches);
                result.addAll(matches);
                refSchemeIds.add(msgConf.getLong("sourceid"));
            }
        }
        return result;
    }
}
