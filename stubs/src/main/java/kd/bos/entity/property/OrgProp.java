/*
 * Stand-in for the platform, not the platform: an organisation field, a reference to bos_org, with
 * the organisation function and view scheme its picker lists by.
 */
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp extends BasedataProp {
    private String orgFunc;
    private OrgViewSchemeProp orgViewScheme;

    public OrgProp() {
        setBaseEntityId("bos_org");
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    /** The view scheme, or null when the field names none. */
    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }

    public void setOrgViewScheme(String number) {
        orgViewScheme = number == null ? null : new OrgViewSchemeProp(number);
    }
}
