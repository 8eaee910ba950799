/*
 * Checks the confirmation dialog of the walk-through test. Opened by the scheme form's button, it
 * shows modally and its text names the test. Its OK button then opens the progress form with the
 * entity number, entity name, scheme id, task class and the scheme page id as custom parameters.
 * Opened on its own with no parent page, OK only posts an error and opens nothing.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static kd.hr.hrcs.formplugin.web.earlywarn.scheme.WarnSchemeBizMustConditionPluginTest.scheme;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.engine.task.WarnSchemePokeTestTask;

class WarnPokeTestEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Sets only the form id and entity number, so the dialog gets no scheme id and no parent page.
     */
    private static FormShowParameter dialog() {
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("hrcs_warnpoketest");
        dialog.setCustomParam("entitynumber", "hrcs_warnscheme");
        return dialog;
    }

    @Test
    void theSchemeButtonOpensTheDialogAndOkTheProgressFormWithItsParamsAndTheSchemePage() {
        Host.loadData("poketest.json");
        BaseView parent = scheme(1001L);
        parent.click("btnpoketest");
        BaseView confirm = parent.getChildView("hrcs_warnpoketest");
        assertEquals(ShowType.Modal, confirm.getFormShowParameter().getOpenStyle().getShowType());
        assertTrue(confirm.getText("labelap").contains("穿行测试"));

        confirm.click("btnok");

        FormShowParameter progress = confirm.getShownForm("hrcs_warlktestprogress");
        // The custom parameters are read in a fixed key order and compared as one list.
        // firstPageId must equal the scheme page's id, because the progress form's later errors
        // and notices go to that page.
        assertEquals(Arrays.asList("hrcs_warnscheme", "预警方案", 1001L, WarnSchemePokeTestTask.class.getName(), parent.getPageId()),
                Stream.of("entitynumber", "entityname", "schemeId", "taskClassName", "firstPageId")
                        .map(progress::getCustomParam).collect(Collectors.toList()));
    }

    @Test
    void withoutParentOkShowsAnErrorAndOpensNothing() {
        BaseView confirm = Host.open(dialog());
        confirm.click("btnok");
        assertTrue(confirm.getShownForms().isEmpty());
        assertTrue(confirm.getNotifications().get(0).startsWith("error: "));
    }
}
