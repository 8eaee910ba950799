package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

class WarnPokeTestEditPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static FormShowParameter dialog() {
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("hrcs_warnpoketest");
        dialog.setCustomParam("entitynumber", "hrcs_warnscheme");
        return dialog;
    }

    @Test
    void okOpensTheProgressFormWithTheDialogParamsAndTheParentPage() {
        BillShowParameter scheme = new BillShowParameter();
        scheme.setFormId("hrcs_warnscheme");
        BaseView parent = Host.open(scheme);
        parent.showForm(dialog());
        BaseView confirm = parent.getChildView("hrcs_warnpoketest");
        assertTrue(confirm.getText("labelap").contains("穿行测试"));

        confirm.click("btnok");

        FormShowParameter progress = confirm.getShownForm("hrcs_warlktestprogress");
        assertEquals("hrcs_warnscheme", progress.getCustomParam("entitynumber"));
        assertEquals(parent.getPageId(), progress.getCustomParam("firstPageId"));
    }

    @Test
    void withoutParentOkShowsAnErrorAndOpensNothing() {
        BaseView confirm = Host.open(dialog());
        confirm.click("btnok");
        assertTrue(confirm.getShownForms().isEmpty());
        assertTrue(confirm.getNotifications().get(0).startsWith("error: "));
    }
}
