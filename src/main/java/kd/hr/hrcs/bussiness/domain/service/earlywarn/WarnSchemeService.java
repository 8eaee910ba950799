/*
 * Reads the stored warning schemes, their message configurations and what they reference.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;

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
        for (DynamicObject scene : new HRBaseServiceHelper("hrcs_warnscene")
                .loadDynamicObjectArray(new QFilter[]{new QFilter("warnobjtpl", "=", id)})) {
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

    // ---- scene edit form (scene)

    /** The names of the schemes made from the scene. */
    public static List<String> getSceneRelSchemeNames(Object scenePk) {
        return Arrays.stream(new HRBaseServiceHelper("hrcs_warnscheme")
                        .loadDynamicObjectArray(new QFilter[]{new QFilter("warnscene", "=", scenePk)}))
                .map(scheme -> scheme.getString("name")).collect(Collectors.toList());
    }
}
