/*
 * Stand-in for the platform, not the platform: entity types built from plain JSON definitions on
 * the classpath, metadata/<number>.json:
 *   {"name": display name, "table": table, "pk": "string" (else a long id),
 *    "mainorg": main organisation field, "datadimension": data permission dimension field,
 *    "fields": {key: type | {"type", "name", "target", "items": {value: name}, "column", "table",
 *               "fields" (for an entry), "default" (of a text field), "orgfunc" and "viewscheme"
 *               (for an org)}}}
 * Types: text, multilang, integer, long, bigint, decimal, date, datetime, boolean, combo,
 * basedata, mulbasedata, org, entry. Each main type has "id"; each entry row has "id" and "seq".
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * The platform builds entity types from its designed metadata; this stub instead reads
     * metadata/<number>.json from the classpath on the first request and keeps the result for the
     * whole run. An entity with no such file throws IllegalArgumentException.
     */
    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = CACHE.get(number);
        if (type == null) {
            JSONObject def = readJson("metadata/" + number + ".json");
            if (def == null) {
                throw new IllegalArgumentException("no metadata for entity " + number);
            }
            type = build(number, def);
            CACHE.put(number, type);
        }
        return type;
    }

    public static boolean exists(String number) {
        return CACHE.containsKey(number)
                || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    /** The numbers of every entity with a definition on the classpath. */
    public static List<String> getAllEntityNumbers() {
        List<String> numbers = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                for (File file : files == null ? new File[0] : files) {
                    String number = file.getName().substring(0, file.getName().length() - 5);
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return numbers;
    }

    public static JSONObject readJson(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            byte[] bytes = ByteStreams.toByteArray(in);
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String number, JSONObject def) {
        MainEntityType type = new MainEntityType(number);
        type.setDisplayName(new LocaleString(def.getString("name") == null ? number : def.getString("name")));
        type.setAlias(def.getString("table"));
        type.setMainOrg(def.getString("mainorg"));
        type.getPermissionControlType().setDataDimensionField(def.getString("datadimension"));
        DynamicProperty pk = "string".equals(def.getString("pk")) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias("fid");
        type.getProperties().add(pk);
        addFields(type, def.getJSONObject("fields"));
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            JSONObject spec = field.getValue() instanceof JSONObject ? (JSONObject) field.getValue()
                    : new JSONObject().fluentPut("type", field.getValue());
            DynamicProperty property = create(spec);
            property.setName(field.getKey());
            if (property instanceof EntryProp) {
                ((EntryProp) property).getDynamicCollectionItemPropertyType().setName(field.getKey());
            }
            if (spec.getString("name") != null) {
                property.setDisplayName(new LocaleString(spec.getString("name")));
            }
            if (spec.getString("column") != null) {
                property.setAlias(spec.getString("column"));
            }
            if (property instanceof TextProp && spec.containsKey("default")) {
                ((TextProp) property).setDefaultValue(spec.getString("default"));
            }
            type.getProperties().add(property);
        }
    }

    private static DynamicProperty create(JSONObject spec) {
        String kind = spec.getString("type");
        switch (kind) {
            case "text":
                return new TextProp();
            case "multilang":
                return new MuliLangTextProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "decimal":
                return new DecimalProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "boolean":
                return new BooleanProp();
            case "combo":
                ComboProp combo = new ComboProp();
                JSONObject items = spec.getJSONObject("items");
                if (items != null) {
                    items.forEach((value, name) -> combo.getComboItems().add(new ValueMapItem(null, value, new LocaleString(String.valueOf(name)))));
                }
                return combo;
            case "basedata":
                BasedataProp basedata = new BasedataProp();
                basedata.setBaseEntityId(spec.getString("target"));
                return basedata;
            case "org":
                OrgProp org = new OrgProp();
                org.setOrgFunc(spec.getString("orgfunc"));
                org.setOrgViewScheme(spec.getString("viewscheme"));
                return org;
            case "mulbasedata":
                MulBasedataProp mul = new MulBasedataProp();
                mul.setBaseEntityId(spec.getString("target"));
                return mul;
            case "entry":
                EntryProp entry = new EntryProp();
                EntryType rowType = new EntryType();
                rowType.setAlias(spec.getString("table"));
                LongProp id = new LongProp();
                id.setName("id");
                id.setAlias("fentryid");
                rowType.getProperties().add(id);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                rowType.getProperties().add(seq);
                addFields(rowType, spec.getJSONObject("fields"));
                entry.setItemType(rowType);
                return entry;
            default:
                throw new IllegalArgumentException("unknown field type " + kind);
        }
    }
}
