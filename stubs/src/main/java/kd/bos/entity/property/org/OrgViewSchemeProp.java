/*
 * Stand-in for the platform, not the platform: the organisation view scheme field.
 */
package kd.bos.entity.property.org;

import kd.bos.entity.property.BasedataProp;

public class OrgViewSchemeProp extends BasedataProp {
}
