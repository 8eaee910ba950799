/*
 * Exports warning object templates as a preset-data SQL script: for each template, its record,
 * the rows of its entries and its child records (join entities, relations, query fields,
 * calculated fields), each deleted by id and inserted again. The script is written to a file that
 * is offered to the user for download.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.exportconfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnChildRecords;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;

/**
 * Builds each script in a local buffer and keeps no state between calls, so one instance can serve
 * several exports.
 */
public class HRWarnPreSQLHelper {

    /**
     * Child entities read for each template, in this order; their statements follow the template's
     * own, and each is loaded by the template id.
     */
    private static final String[] CHILDREN = {WarnChildRecords.JOIN_ENTITY, WarnChildRecords.ENTITY_RELATION,
        WarnChildRecords.QUERY_FIELD, WarnChildRecords.CAL_FIELD};

    /** Writes the script of the templates and sends the client a download of it. */
    public void generateHRWarnObjPreSQLFile(AbstractFormPlugin plugin, List<Long> ids) {
        // One buffer collects the statements of every template, so the file lists them in the
        // order of the given ids.
        StringBuilder sql = new StringBuilder();
        for (Long id : ids) {
            DynamicObject template = new HRBaseServiceHelper(WarnObjTplService.WARN_OBJ_TPL).loadSingle(id);
            // An id with no stored template adds nothing, and its child records are not read
            // either.
            if (template == null) {
                continue;
            }
            append(sql, template);
            for (String child : CHILDREN) {
                for (DynamicObject row : WarnChildRecords.load(child, id)) {
                    append(sql, row);
                }
            }
        }
        try {
            // The file gets a generated name with this prefix and suffix in the default temp
            // directory, and the client is sent its file URI as a download action.
            Path file = Files.createTempFile("warnobjtpl_presql_", ".sql");
            Files.write(file, sql.toString().getBytes(StandardCharsets.UTF_8));
            plugin.getView().getService(IClientViewProxy.class).addAction("download", file.toUri().toString());
        } catch (IOException e) {
            // A write failure is rethrown unchecked, so no download action is sent.
            throw new UncheckedIOException(e);
        }
    }

    private static void append(StringBuilder sql, DynamicObject record) {
        DynamicObjectType type = record.getDataEntityType();
        // The key literal is computed once and reused for the record's delete and as the parent
        // fid of its entry rows; id 100 gives "WHERE fid = 100" and the value 100 under fid in
        // each entry insert.
        String id = literal(record.getPkValue());
        // Each record's delete comes just before its insert, so running the script again does not
        // duplicate the row.
        sql.append("DELETE FROM ").append(type.getAlias()).append(" WHERE fid = ").append(id).append(";\n");
        insert(sql, record, type.getAlias(), null);
        for (IDataEntityProperty property : type.getProperties()) {
            // Each entry lives in its own table, named by the alias of its row type; its rows are
            // deleted by the parent id and inserted with it.
            if (property instanceof EntryProp) {
                String table = ((EntryProp) property).getDynamicCollectionItemPropertyType().getAlias();
                sql.append("DELETE FROM ").append(table).append(" WHERE fid = ").append(id).append(";\n");
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    insert(sql, row, table, id);
                }
            }
        }
    }

    private static void insert(StringBuilder sql, DynamicObject record, String table, String parentId) {
        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Entry rows carry the parent key under fid ahead of their own columns; the main record
        // passes null and gets no such column.
        if (parentId != null) {
            columns.add("fid");
            values.add(parentId);
        }
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            // Columns are the property aliases; entry properties are skipped here because append
            // writes their rows as separate inserts.
            if (!(property instanceof EntryProp)) {
                columns.add(property.getAlias());
                values.add(literal(record.get(property.getName())));
            }
        }
        sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns))
                .append(") VALUES (").append(String.join(", ", values)).append(");\n");
    }

    private static String literal(Object value) {
        // A reference to another record is written as that record's primary key.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean) {
            // Booleans become the strings '1' or '0', and numbers are written bare without quotes.
            return (Boolean) value ? "'1'" : "'0'";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Date) {
            value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        // Dates become "yyyy-MM-dd HH:mm:ss" and locale strings their current-locale value; single
        // quotes are doubled, so it's becomes 'it''s'.
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
