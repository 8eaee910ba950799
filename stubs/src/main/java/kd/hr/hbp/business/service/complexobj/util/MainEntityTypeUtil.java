/*
 * Stand-in for the HR platform library, not the library: the helper through which entity types
 * are read while field aliases are resolved. The stand-in reads them from EntityMetadataCache,
 * which keeps them itself, so the helper holds nothing.
 */
package kd.hr.hbp.business.service.complexobj.util;

public class MainEntityTypeUtil {
}
