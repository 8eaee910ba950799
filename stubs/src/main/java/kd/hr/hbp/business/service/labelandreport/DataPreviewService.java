/*
 * Stand-in for the HR platform library, not the library: opens the data preview of a complex
 * object query.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public final class DataPreviewService {

    /** Form id of the data preview. */
    public static final String FORM_ID = "hbp_datapreview";

    private DataPreviewService() {
    }

    /** The preview form for the query, with its columns ({id, name, type}) in order. */
    public static FormShowParameter getDataPreviewShowParameter(HRComplexObjContext context, List<Map<String, String>> columns) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("context", context);
        parameter.setCustomParam("columns", columns);
        return parameter;
    }
}
