/*
 * The walk-through test of a warning scheme. The progress page has the schedule service run it in
 * the background (custom param taskClassName) with the scheme form's params: entitynumber (the
 * scheme entity) and schemeId. It runs the scheme on the stored records of its business object that
 * meet its must-conditions (mustconditiondata) and its advanced condition, and sends nothing: each
 * record goes to the users its receiver fields (rcrelationentryentity.rcuser) name, one message per
 * receiver is built from the scheme's message configuration and table rows and cached for
 * MessageSender, and the records grouped by receiver are written to a file for download. It reports
 * total/complete as it goes and stops when the progress page has set its suspend key.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.task;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.message.MessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield.WarnCalcFieldService;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.serivce.impl.message.MessageSender;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnSchemeBizObjMustConditionBo;

public class WarnSchemePokeTestTask extends AbstractTask {
    /**
     * A field in a message text: [#alias], e.g. [#hrpi_person.creator.name]; an alias of the
     * business object's field starts with its entity number.
     */
    private static final Pattern FIELD_TOKEN = Pattern.compile("\\[#([^\\]]+)\\]");
    /**
     * The system parameter a message text may hold besides fields: the message's receiver.
     */
    private static final String RECEIVER_PARAM = "sys_receiver";
    private static final String[] MSG_TEXTS = {"msgtitle", "msgmain", "msgtabletitle", "msgconclusion"};
    private static final String PROJECT = "hrmp-hrcs-warn-business";
    private static final FunctionSubPageService FUNCTIONS = new FunctionSubPageService();
    /** The must-conditions whose value holds several values joined by commas: base data and combos. */
    private static final List<String> SEVERAL_VALUES = Arrays.asList(FieldControlType.BASE_DATA.getValue(),
        FieldControlType.HR_USER.getValue(), FieldControlType.HIS_BASE_DATA.getValue(), FieldControlType.COMBO.getValue(),
        FieldControlType.MUL_COMBO.getValue(), FieldComplexType.BASE_DATA.getValue(), FieldComplexType.ADMIN_ORG.getValue(),
        FieldComplexType.HIS_BASE_DATA.getValue());

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entityNumber = (String) params.get("entitynumber");
        Object schemeId = params.get("schemeId");
        DynamicObject scheme = schemeId == null ? null : new HRBaseServiceHelper(entityNumber).loadSingle(schemeId);
        DynamicObject bizObj = scheme == null ? null : scheme.getDynamicObject("warnbizobj");
        if (bizObj == null) {
            fail(ResManager.loadKDString("预警方案未选择业务对象，无法执行穿行测试。", "WarnSchemePokeTestTask_1", PROJECT));
            return;
        }
        List<String> receiverFields = scheme.getDynamicObjectCollection("rcrelationentryentity").stream()
            .map(row -> row.getString("rcuser")).filter(StringUtils::isNotBlank).distinct().collect(Collectors.toList());
        if (receiverFields.isEmpty()) {
            fail(ResManager.loadKDString("预警方案未设置消息接收人，无法执行穿行测试。", "WarnSchemePokeTestTask_2", PROJECT));
            return;
        }
        DynamicObject msgConf = queryMsgConf(scheme.getPkValue(), entityNumber, requestContext.getLang().name());
        if (msgConf == null) {
            fail(ResManager.loadKDString("预警方案未配置消息，无法执行穿行测试。", "WarnSchemePokeTestTask_3", PROJECT));
            return;
        }
        String bizNumber = bizObj.getString("id");
        run(bizNumber, receiverFields.stream().map(alias -> path(bizNumber, alias)).collect(Collectors.toList()),
            msgConf, entityNumber, scheme);
    }

    /** The path of an alias in the business object: the alias without the entity number. */
    private static String path(String bizNumber, String alias) {
        return alias.startsWith(bizNumber + ".") ? alias.substring(bizNumber.length() + 1) : alias;
    }

    private void run(String bizNumber, List<String> receiverFields, DynamicObject msgConf, String entityNumber,
                     DynamicObject scheme) {
        // The columns of the records: the business object's own fields, base data by name.
        Map<String, String> columns = new LinkedHashMap<>();
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(bizNumber).getProperties()) {
            if (!"id".equals(property.getName()) && !(property instanceof EntryProp)) {
                columns.put(property instanceof BasedataProp ? property.getName() + ".name" : property.getName(),
                    property.getDisplayName() == null ? property.getName() : property.getDisplayName().getLocaleValue());
            }
        }
        Set<String> fields = new LinkedHashSet<>(Collections.singletonList("id"));
        fields.addAll(columns.keySet());
        fields.addAll(receiverFields);
        Map<String, String> tableColumns = tableColumns(scheme, entityNumber, msgConf.getString("channel"), bizNumber, columns);
        fields.addAll(tableColumns.keySet());
        List<WarnCalFieldBo> conditions = WarnCalcFieldService.getInstance().loadAllSchemeCalFieldsForBo(scheme);
        conditions.forEach(condition -> condition.getRefEntityFields().forEach(alias -> fields.add(path(bizNumber, alias))));
        Arrays.stream(MSG_TEXTS).forEach(text -> tokens(msgConf.getString(text)).stream()
            .filter(alias -> !RECEIVER_PARAM.equals(alias)).forEach(alias -> fields.add(path(bizNumber, alias))));
        // One row per record, or per entry row when a field lies in an entry: a record's
        // receivers are gathered over its rows that meet the conditions.
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        Map<Object, Set<Long>> recordReceivers = new LinkedHashMap<>();
        for (DynamicObject row : new HRBaseServiceHelper(bizNumber).queryOriginalCollection(String.join(",", fields),
            mustFilters(scheme, bizNumber))) {
            if (!meets(conditions, row, bizNumber)) {
                continue;
            }
            records.putIfAbsent(row.get("id"), row);
            Set<Long> receivers = recordReceivers.computeIfAbsent(row.get("id"), id -> new LinkedHashSet<>());
            for (String field : receiverFields) {
                if (StringUtils.isNotBlank(row.get(field))) {
                    receivers.add(Long.valueOf(String.valueOf(row.get(field))));
                }
            }
        }
        IAppCache appCache = AppCache.get("hrcs");
        String suspendKey = "POKETEST_SUSPEND_" + entityNumber + "_" + getTaskId();
        int total = records.size();
        int complete = 0;
        Map<Long, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (Map.Entry<Object, DynamicObject> record : records.entrySet()) {
            if (appCache.get(suspendKey, Object.class) != null) {
                appCache.remove(suspendKey);
                return;
            }
            for (Long receiver : recordReceivers.get(record.getKey())) {
                groups.computeIfAbsent(receiver, k -> new ArrayList<>()).add(record.getValue());
            }
            complete++;
            feedbackProgress(complete * 100 / total, progressData(total, complete));
        }
        Map<Object, String> receiverNames = new HRBaseServiceHelper("bos_user").queryOriginalCollection("id,name",
            new QFilter[] {new QFilter("id", "in", groups.keySet())}).stream()
            .collect(Collectors.toMap(user -> user.get("id"), user -> text(user.get("name"))));
        List<MessageInfo> messages = Lists.newArrayListWithCapacity(groups.size());
        StringBuilder detail = new StringBuilder(csv(ResManager.loadKDString("消息接收人", "WarnSchemePokeTestTask_4", PROJECT)));
        columns.values().forEach(name -> detail.append(',').append(csv(name)));
        for (Map.Entry<Long, List<DynamicObject>> group : groups.entrySet()) {
            String receiverName = receiverNames.getOrDefault(group.getKey(), String.valueOf(group.getKey()));
            messages.add(buildMessage(msgConf, group.getKey(), receiverName, group.getValue(), tableColumns, bizNumber));
            for (DynamicObject record : group.getValue()) {
                detail.append('\n').append(csv(receiverName));
                columns.keySet().forEach(column -> detail.append(',').append(csv(text(record.get(column)))));
            }
        }
        Map<String, Object> data = progressData(total, complete);
        data.put("datacount", total);
        data.put("receivercount", groups.size());
        data.put("msgcount", messages.size());
        data.put("messageCacheKey", MessageSender.getInstance().cacheMessages(messages));
        data.put("downloadurl", TempFileCache.get().saveAsUrl("poketest_" + getTaskId() + ".csv",
            detail.toString().getBytes(StandardCharsets.UTF_8)));
        feedbackProgress(100, data);
    }

    /**
     * The query filters of the scheme's must-conditions: a value of base data or a combo holds
     * several values joined by commas, any one of which the field may have; "All" restricts nothing.
     */
    private static QFilter[] mustFilters(DynamicObject scheme, String bizNumber) {
        String data = scheme.getString("mustconditiondata");
        List<QFilter> filters = new ArrayList<>();
        for (WarnSchemeBizObjMustConditionBo condition : StringUtils.isBlank(data)
            ? Collections.<WarnSchemeBizObjMustConditionBo>emptyList() : JSON.parseArray(data, WarnSchemeBizObjMustConditionBo.class)) {
            String value = condition.getValue();
            if (StringUtils.isBlank(value) || "All".equals(value)) {
                continue;
            }
            String field = path(bizNumber, condition.getFieldAlias());
            filters.add(SEVERAL_VALUES.contains(condition.getControlType()) || SEVERAL_VALUES.contains(condition.getComplexType())
                ? new QFilter(field, "in", Arrays.stream(value.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList()))
                : new QFilter(field, "=", value));
        }
        return filters.toArray(new QFilter[0]);
    }

    /** Whether the row's values make each advanced condition (a formula over field aliases) true. */
    private static boolean meets(List<WarnCalFieldBo> conditions, DynamicObject row, String bizNumber) {
        for (WarnCalFieldBo condition : conditions) {
            Map<String, Object> values = new HashMap<>();
            condition.getRefEntityFields().forEach(alias -> {
                Object value = row.get(path(bizNumber, alias));
                values.put(alias, value instanceof ILocaleString ? text(value) : value);
            });
            if (!Boolean.TRUE.equals(FUNCTIONS.preExecuteExpr(condition.getExpr(), values,
                new StringBuilder(), ReportFunctionExecuteService.class.getName()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The columns of a message's table, path to title: the scheme's table rows of the channel
     * (data line "#" + alias) in seqrule order, or every column when it has none.
     */
    private static Map<String, String> tableColumns(DynamicObject scheme, String entityNumber, String channel, String bizNumber,
                                                    Map<String, String> columns) {
        List<DynamicObject> rows = Lists.newArrayList(WarnSchemeService.queryMsgTableCollection(
            Long.parseLong(String.valueOf(scheme.getPkValue())), entityNumber, channel));
        if (rows.isEmpty()) {
            return columns;
        }
        rows.sort(Comparator.comparingInt(row -> NumberUtils.toInt(row.getString("seqrule"), Integer.MAX_VALUE)));
        Map<String, String> tableColumns = new LinkedHashMap<>();
        rows.forEach(row -> tableColumns.put(path(bizNumber, row.getString("dataline").replace("#", "")), row.getString("titleline")));
        return tableColumns;
    }

    /**
     * The configuration in the run's language, else the first of the scheme's.
     */
    private DynamicObject queryMsgConf(Object schemeId, String entityNumber, String localeId) {
        DynamicObject[] confs = new HRBaseServiceHelper("hrcs_warnmsgconf").loadDynamicObjectArray(
            new QFilter[] {new QFilter("sourceid", "=", schemeId), new QFilter("sourcetype", "=", entityNumber)});
        return Arrays.stream(confs).filter(conf -> localeId.equals(conf.getString("localeid"))).findFirst()
            .orElse(confs.length == 0 ? null : confs[0]);
    }

    /**
     * One message to the receiver: the title, text and conclusion take their fields from the
     * receiver's first record (the receiver parameter is the receiver's name); the table under its title has a line of the
     * column titles and lists every record of the receiver.
     */
    private MessageInfo buildMessage(DynamicObject msgConf, Long receiver, String receiverName, List<DynamicObject> records,
                                     Map<String, String> tableColumns, String bizNumber) {
        DynamicObject first = records.get(0);
        StringBuilder content = new StringBuilder(fill(msgConf.getString("msgmain"), first, bizNumber, receiverName));
        content.append('\n').append(fill(msgConf.getString("msgtabletitle"), first, bizNumber, receiverName));
        content.append('\n').append(String.join(" | ", tableColumns.values()));
        for (DynamicObject record : records) {
            content.append('\n').append(tableColumns.keySet().stream().map(column -> text(record.get(column))).collect(Collectors.joining(" | ")));
        }
        content.append('\n').append(fill(msgConf.getString("msgconclusion"), first, bizNumber, receiverName));
        MessageInfo message = new MessageInfo();
        message.setTitle(fill(msgConf.getString("msgtitle"), first, bizNumber, receiverName));
        message.setContent(content.toString());
        message.setUserIds(Collections.singletonList(receiver));
        return message;
    }

    private void fail(String message) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("fail", Boolean.TRUE);
        data.put("failmessage", message);
        feedbackProgress(100, data);
    }

    private static Map<String, Object> progressData(int total, int complete) {
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(8);
        data.put("total", total);
        data.put("complete", complete);
        return data;
    }

    private static List<String> tokens(String text) {
        List<String> aliases = new ArrayList<>();
        Matcher matcher = FIELD_TOKEN.matcher(text == null ? "" : text);
        while (matcher.find()) {
            aliases.add(matcher.group(1));
        }
        return aliases;
    }

    private static String fill(String text, DynamicObject record, String bizNumber, String receiverName) {
        Matcher matcher = FIELD_TOKEN.matcher(text == null ? "" : text);
        StringBuffer filled = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(filled, Matcher.quoteReplacement(RECEIVER_PARAM.equals(matcher.group(1)) ? receiverName
                : text(record.get(path(bizNumber, matcher.group(1))))));
        }
        return matcher.appendTail(filled).toString();
    }

    private static String text(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return HRDateTimeUtils.format((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    private static String csv(String value) {
        return value.contains(",") || value.contains("\"") || value.contains("\n")
            ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
