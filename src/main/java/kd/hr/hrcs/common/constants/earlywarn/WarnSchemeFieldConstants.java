package kd.hr.hrcs.common.constants.earlywarn;

/**
 * Constants of the fields of a warning scheme. The form plugins that implement this interface
 * write their page-cache and parameter keys as literals, so no constant is declared yet.
 */
public interface WarnSchemeFieldConstants {
}
