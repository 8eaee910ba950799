/*
 * Reads the stored warning schemes, their message configurations and what they reference.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

public class WarnSchemeService {

    private WarnSchemeService() {
    }
}
