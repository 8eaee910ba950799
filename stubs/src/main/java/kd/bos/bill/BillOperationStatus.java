/*
 * Stand-in for the platform, not the platform: the status a bill is shown in.
 */
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
