/*
 * Does the host's part for one walk-through: opens a warning scheme form, opens the walk-through
 * confirm dialog from it, clicks OK, and prints the form the dialog shows with its custom params.
 */
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

public class WalkThroughExample {

    public static void main(String[] args) {
        BillShowParameter schemeForm = new BillShowParameter();
        schemeForm.setFormId("hrcs_warnscheme");
        BaseView scheme = Host.open(schemeForm);

        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("hrcs_warnpoketest");
        dialog.setCustomParam("entitynumber", "hrcs_warnscheme");
        dialog.setCustomParam("entityname", "预警方案");
        scheme.showForm(dialog);
        BaseView confirm = scheme.getChildView("hrcs_warnpoketest");
        System.out.println("dialog text: " + confirm.getText("labelap"));

        confirm.click("btnok");
        FormShowParameter shown = confirm.getShownForm("hrcs_warlktestprogress");
        System.out.println("form shown: " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ")");
        System.out.println("custom params: " + new java.util.TreeMap<>(shown.getCustomParams()));
    }
}
