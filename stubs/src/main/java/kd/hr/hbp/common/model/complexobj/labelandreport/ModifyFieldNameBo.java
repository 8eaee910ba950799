/*
 * Stand-in for the HR platform library, not the library itself: what the field rename dialog
 * returns, the field alias and its new name. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

public class ModifyFieldNameBo {

    private String fieldAlias;

    private LocaleString name;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
