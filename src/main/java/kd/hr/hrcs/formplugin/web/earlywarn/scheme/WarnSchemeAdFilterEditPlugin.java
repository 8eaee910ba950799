/*
 * Adapts the generic warning filter editor to warning schemes. It reports "warnSchemeAD" as its
 * type and rebuilds the formula editor whenever the "warnbizobj" field changes. It also does
 * nothing after the next-step operation.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSchemeFieldConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.ad.WarnAdFilterEditPlugin;

/**
 * 预警方案过滤项编辑
 */
@ExcludeFromJacocoGeneratedReport
public class WarnSchemeAdFilterEditPlugin extends WarnAdFilterEditPlugin
        implements WarnSchemeFieldConstants, WarnCalFieldConstants {

    private static final Log LOG = LogFactory.getLog(WarnSchemeAdFilterEditPlugin.class);

    @Override
    protected String getWarnADType() {
        return "warnSchemeAD";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The parent handler runs first; errors from it or from the refresh are logged, not
        // rethrown.
        try {
            super.propertyChanged(args);
            String fieldKey = args.getProperty().getName();
            if (HRStringUtils.equals("warnbizobj", fieldKey)) {
                refreshFormulaEdit(true);
            }
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
    }

    /**
     * Intentionally empty so no follow-up action runs after the next step in the scheme context.
     */
    @Override
    protected void afterNextStepOption(AfterDoOperationEventArgs args) {
    }
}
