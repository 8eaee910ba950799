/*
 * Reads and describes the calculated fields of templates, scenes and schemes.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.calfield;

public class WarnCalcFieldService {

    private static final WarnCalcFieldService INSTANCE = new WarnCalcFieldService();

    public static WarnCalcFieldService getInstance() {
        return INSTANCE;
    }
}
