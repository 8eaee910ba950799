/*
 * Stand-in for the platform, not the platform: the organisation view scheme field.
 */
package kd.bos.entity.property.org;

import kd.bos.entity.property.BasedataProp;

public class OrgViewSchemeProp extends BasedataProp {
    private String number;

    public OrgViewSchemeProp(String number) {
        this.number = number;
    }

    /** The number of the view scheme. */
    public String getNumber() {
        return number;
    }
}
