/*
 * Stand-in for the HR platform library, not the library itself: helpers of formula views.
 */
package kd.hr.hbp.business.service.formula.helper;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

public final class FormulaViewServiceHelper {

    private FormulaViewServiceHelper() {
    }

    /** True when the view, its show parameter or (for a bill) its bill status is VIEW. */
    public static boolean isViewStatus(IFormView view) {
        return view.getStatus() == OperationStatus.VIEW
                || view.getFormShowParameter().getStatus() == OperationStatus.VIEW
                || view instanceof IBillView && ((IBillView) view).getBillStatus() == BillOperationStatus.VIEW;
    }
}
