package kd.hr.hrcs.common.constants.earlywarn;

/**
 * The places of a warning template, scene or scheme that can reference a query field. A field
 * referenced in one of them cannot be removed; the display name names the place in that tip.
 */
public enum WarnSceneControlSceneEnum {

    /**
     * Data filter of the warning object template.
     */
    DATA_FILTER(new WarnLangText("数据过滤", "WarnSceneControlSceneEnum_0", "hrmp-hrcs-common")),

    /**
     * Data filter of the warning scene.
     */
    SCENE_DATA_FILTER(new WarnLangText("场景数据过滤", "WarnSceneControlSceneEnum_1", "hrmp-hrcs-common")),

    /**
     * Common conditions of the warning scene.
     */
    COMMON_CONDITION(new WarnLangText("常用条件", "WarnSceneControlSceneEnum_2", "hrmp-hrcs-common")),

    /**
     * Advanced condition.
     */
    RC_AD_FILTER(new WarnLangText("高级条件", "WarnSceneControlSceneEnum_3", "hrmp-hrcs-common")),

    /**
     * Receiver relation of a warning scheme.
     */
    RC_RELATION_SCHEME(new WarnLangText("预警方案接收人", "WarnSceneControlSceneEnum_4", "hrmp-hrcs-common")),

    /**
     * Receiver relation of the warning scene.
     */
    RC_RELATION_SCENE(new WarnLangText("预警场景接收人", "WarnSceneControlSceneEnum_5", "hrmp-hrcs-common")),

    /**
     * Message templates of a warning scheme.
     */
    MSG_SCHEME(new WarnLangText("通知模板", "WarnSceneControlSceneEnum_6", "hrmp-hrcs-common"));

    private final WarnLangText displayName;

    WarnSceneControlSceneEnum(WarnLangText displayName) {
        this.displayName = displayName;
    }

    public WarnLangText getDisplayName() {
        return displayName;
    }
}
