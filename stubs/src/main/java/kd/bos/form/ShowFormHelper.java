/*
 * Stand-in for the platform, not the platform: builds the show parameters of common forms.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    private ShowFormHelper() {
    }

    /** The parameter that opens the list of the entity as a picker (F7 style and approval unused here). */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
                                                       boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
