/*
 * Drives the warning-object template list form through the test host and checks the SQL export.
 * The test loads fixture data and opens the list. It clicks the export item with no rows selected,
 * then with two rows, and then with one row. Only the single-row selection produces a download
 * action, and its file holds the delete and insert script for template 1001 alone.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

class WarnObjTplListPluginTest {

    @Test
    void exportWritesTheScriptOfTheOneSelectedTemplate() throws Exception {
        Host.reset();
        Host.loadData("objecttpl/data.json");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("hrcs_warnobjtpllist");
        ListView list = (ListView) Host.open(parameter);

        // The first two export clicks, with no selection and then with rows 1001 and 1002, leave
        // no client action. The empty check after the second click therefore covers both attempts.
        list.itemClick("tblexportsql", null);
        list.selectRows(1001L, 1002L);
        list.itemClick("tblexportsql", null);
        assertTrue(list.getClientActions().isEmpty());

        list.selectRows(1001L);
        list.itemClick("tblexportsql", null);
        assertEquals("download", list.getClientActions().get(0)[0]);
        // The second element of the download action is a file URI string, so the generated script
        // is read back from disk as UTF-8.
        String sql = new String(Files.readAllBytes(Paths.get(new URI((String) list.getClientActions().get(0)[1]))), StandardCharsets.UTF_8);
        assertTrue(sql.startsWith("DELETE FROM t_hrcs_warnobjtpl WHERE fid = 1001;\nINSERT INTO t_hrcs_warnobjtpl (fid, fnumber, fname"));
        assertTrue(sql.contains("INSERT INTO t_hrcs_warnobjtplperm (fid, fentryid, fseq, fwarnfieldalias, fdatapermname) VALUES (1001, "));
        assertTrue(sql.contains("VALUES (2001, NULL, 1001, 'hr_person', 'hr_person', '人员', 'main', '1', '0', NULL, '0', 0);"));
        // Splitting on the insert prefix yields one more piece than there are matches, so
        // subtracting one counts exactly five query-field inserts.
        assertEquals(5, sql.split("INSERT INTO t_hrcs_warnqueryfield").length - 1);
        assertTrue(!sql.contains("fid = 1002;"));
    }
}
