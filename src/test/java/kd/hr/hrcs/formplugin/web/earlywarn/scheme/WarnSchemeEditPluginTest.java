/*
 * Checks the rcuser column of the rcrelationentryentity grid on a scheme form. Each test opens a
 * scheme by id, adds a row, clicks its rcuser cell to open the hrcs_warnrcrelationf7 list and
 * checks the field paths the list offers, then either picks one or closes the list. Receivers are
 * read back as the rcuser value of each row, in row order, from the open form or from a freshly
 * reopened one after a save.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

class WarnSchemeEditPluginTest {

    @BeforeEach
    void reset() {
        // Two of the tests save a scheme, so the host is reset and poketest.json reloaded before
        // each test; every test then starts from the same data.
        Host.reset();
        Host.loadData("poketest.json");
    }

    /** Adds a receiver row and opens the field list from its rcuser. */
    private static ListView addRowAndOpenList(BaseView scheme) {
        EntryGrid grid = scheme.getControl("rcrelationentryentity");
        // The index returned by addRow is the cell clicked, so the value later chosen from the
        // list lands in this new row and not in an existing one.
        grid.cellClick("rcuser", grid.addRow(), false);
        scheme.click("rcuser");
        return (ListView) scheme.getChildView("hrcs_warnrcrelationf7");
    }

    private static List<Object> receivers(BaseView scheme) {
        // A row whose rcuser was never set yields null here, which is how the closed-list test
        // sees that nothing was written.
        return scheme.getModel().getEntryEntity("rcrelationentryentity").stream()
                .map(row -> row.get("rcuser")).collect(Collectors.toList());
    }

    @Test
    void aReceiverChosenFromTheListIsSavedAndGroupsTheWalkThrough() {
        BaseView scheme = scheme(1008L);
        ListView list = addRowAndOpenList(scheme);
        assertEquals("创建人", list.getListRows().get(0).getString("name"));
        list.selectRows("hr_person.creator.id");
        list.returnSelectedRows();
        assertTrue(scheme.invokeOperation("save").isSuccess());

        // The scheme is opened again after the save, so the single receiver found there comes from
        // what was stored, not from the open form; toResult then yields 5 data rows and 2
        // receivers.
        WalkThrough walk = WalkThrough.start(1008L);
        assertEquals(Arrays.asList("hr_person.creator.id"), receivers(walk.scheme));
        BaseView result = walk.toResult();
        assertEquals(Arrays.asList("5", "2"), Arrays.asList(result.getText("datacount"), result.getText("receivercount")));
    }

    @Test
    void aSecondRowIsChosenTheSameWayAndARowIsDeleted() {
        BaseView scheme = scheme(1001L);
        ListView list = addRowAndOpenList(scheme);
        assertEquals(Arrays.asList("test_employee.creator.id", "test_employee.manager.id"),
                list.getListRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
        list.selectRows("test_employee.manager.id");
        list.returnSelectedRows();
        // The scheme already held a row with the creator path, so the pick appends as a second
        // row: [creator, manager].
        assertEquals(Arrays.asList("test_employee.creator.id", "test_employee.manager.id"), receivers(scheme));

        ((EntryGrid) scheme.getControl("rcrelationentryentity")).deleteRow(0);
        assertTrue(scheme.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("test_employee.manager.id"), receivers(scheme(1001L)));
    }

    @Test
    void aSceneSchemeListsItsUserQueryFieldsAndAListClosedWithoutAChoiceChangesNothing() {
        BaseView scheme = scheme(1009L);
        ListView list = addRowAndOpenList(scheme);
        assertEquals(Arrays.asList("p.creator.id"), list.getListRows().stream().map(row -> row.getPkValue()).collect(Collectors.toList()));
        list.close();
        // The scheme had no receiver rows before, so the one added row is all there is, and
        // closing the list left its rcuser unset.
        assertEquals(Arrays.asList((Object) null), receivers(scheme));
    }
}
