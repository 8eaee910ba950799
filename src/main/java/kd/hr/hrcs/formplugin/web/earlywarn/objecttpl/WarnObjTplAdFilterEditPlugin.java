/*
 * Supplies the advanced-filter type key "warnObjTplAd" to the inherited advanced-filter edit
 * behaviour, which is otherwise reused unchanged.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.formplugin.web.earlywarn.ad.WarnAdFilterEditPlugin;

/**
 * 预警分类解析后高级过滤编辑插件
 */
@ExcludeFromJacocoGeneratedReport
public class WarnObjTplAdFilterEditPlugin extends WarnAdFilterEditPlugin {

    @Override
    protected String getWarnADType() {
        return "warnObjTplAd";
    }
}
