package kd.hr.hrcs.common.constants.earlywarn;

import kd.bos.dataentity.resource.ResManager;

/**
 * A translatable text of the early-warning module: its default (Chinese) text, its resource key
 * and the resource project that holds its translations.
 */
public class WarnLangText {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public WarnLangText(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /**
     * The text in the current language.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
