/*
 * Stand-in for the platform, not the platform: the view of a bill.
 */
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {

    void setBillStatus(BillOperationStatus status);

    BillOperationStatus getBillStatus();
}
