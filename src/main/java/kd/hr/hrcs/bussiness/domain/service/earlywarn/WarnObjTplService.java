/*
 * Reads the stored warning object templates and their child records for the template and scene
 * forms.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

public class WarnObjTplService {

    private static final WarnObjTplService INSTANCE = new WarnObjTplService();

    public static WarnObjTplService getInstance() {
        return INSTANCE;
    }
}
