/*
 * Helpers shared by the template and scene forms.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

public class WarnObjComUtils {

    private WarnObjComUtils() {
    }
}
