/*
 * Stand-in for the HR platform library, not the library itself: the description of a complex
 * object query that the data preview runs.
 */
package kd.hr.hbp.common.model.complexobj;

public class HRComplexObjContext {

    /**
     * Key of the background query job.
     */
    private String algoxJobKey;

    /**
     * Whether the query result is passed through the field value transfer.
     */
    private boolean transferField;

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public boolean isTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }
}
