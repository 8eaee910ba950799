/*
 * Opens the relation F7 list form with a JSON array of query fields as the queryFields custom
 * parameter, and checks the list it builds. It makes one row per field, with the alias as the
 * primary key and the zh_CN text as the name, and no rows when the parameter is null.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;

class WarningRCRelationF7PluginTest {

    /**
     * Opens the form through Host and casts the view to ListView, so the form id must open as a
     * list and not as a plain form.
     */
    private static DynamicObjectCollection rows(String queryFields) {
        FormShowParameter f7 = new FormShowParameter();
        f7.setFormId("hrcs_warnrcrelationf7");
        f7.setCustomParam("queryFields", queryFields);
        return ((ListView) Host.open(f7)).getListRows();
    }

    @Test
    void listsOneRowPerQueryFieldKeyedByAlias() {
        DynamicObjectCollection rows = rows("[{\"fieldAlias\":\"hrpi_person.creator\",\"fieldName\":{\"zh_CN\":\"创建人\"}},"
                + "{\"fieldAlias\":\"hrpi_person.modifier\",\"fieldName\":{\"zh_CN\":\"修改人\"}}]");
        assertEquals(2, rows.size());
        assertEquals("hrpi_person.creator", rows.get(0).getPkValue());
        assertEquals("修改人", rows.get(1).getString("name"));
    }

    @Test
    void withoutQueryFieldsTheListIsEmpty() {
        assertTrue(rows(null).isEmpty());
    }
}
