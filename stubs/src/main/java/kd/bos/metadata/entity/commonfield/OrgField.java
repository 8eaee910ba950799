/*
 * Stand-in for the platform, not the platform: the metadata of an organisation field (bos_org).
 */
package kd.bos.metadata.entity.commonfield;

public class OrgField extends BasedataField {

    public OrgField() {
        setBaseEntityId("bos_org");
    }
}
