/*
 * Reads the stored warning scenes and their child records.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

public class WarningSceneService {

    private static final WarningSceneService INSTANCE = new WarningSceneService();

    public static WarningSceneService getInstance() {
        return INSTANCE;
    }
}
