/*
 * Does the host's part: opens the module's main form, a warning object template loaded from
 * examples/objecttpl.json, steps to its field designer and prints what the designer shows. Then one
 * walk-through: opens a warning scheme form, clicks its walk-through button, clicks OK in the
 * confirm dialog, and prints the form the dialog shows with its custom params.
 */
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

public class WalkThroughExample {

    public static void main(String[] args) {
        Host.loadData("examples/objecttpl.json");
        BillShowParameter templateForm = new BillShowParameter();
        templateForm.setFormId("hrcs_warnobjtpl");
        templateForm.setPkId(1001L);
        BaseView template = Host.open(templateForm);
        template.itemClick("nextstepbtn", "nextstep");
        java.util.Map<?, ?> designer = (java.util.Map<?, ?>) template.getLastControlData("customcontrolap");
        System.out.println("template " + template.getModel().getValue("number") + " " + template.getModel().getValue("name")
                + ", designer " + designer.get("method") + ", fields " + designer.get("selectedFieldKeys"));

        BillShowParameter schemeForm = new BillShowParameter();
        schemeForm.setFormId("hrcs_warnscheme");
        BaseView scheme = Host.open(schemeForm);

        scheme.click("btnpoketest");
        BaseView confirm = scheme.getChildView("hrcs_warnpoketest");
        System.out.println("dialog text: " + confirm.getText("labelap"));

        confirm.click("btnok");
        FormShowParameter shown = confirm.getShownForm("hrcs_warlktestprogress");
        System.out.println("form shown: " + shown.getFormId() + " (" + shown.getOpenStyle().getShowType() + ")");
        System.out.println("custom params: " + new java.util.TreeMap<>(shown.getCustomParams()));
    }
}
