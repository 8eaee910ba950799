/*
 * Stand-in for the HR platform library, not the library itself: helpers of the analysis objects.
 */
package kd.hr.hbp.business.service.labelandreport;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class AnalyseObjectUtil {

    private AnalyseObjectUtil() {
    }

    /** A LocaleString holding every language of the model's multi-language value. */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return LocaleString.fromMap(value);
    }
}
