package kd.hr.hrcs.common.model.earlywarn.vo;

import java.util.List;
import java.util.Map;

import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * What the scene form sends to the common-condition control: the fields that can be chosen, the
 * saved conditions, the operators and languages, and the page state. JSON bean.
 */
public class WarnCommonConditionReturnVo {

    /**
     * True on the first call, which also carries the saved conditions.
     */
    private boolean init;

    /**
     * What the control is to do: "initControl", "reRenderControl" or
     * "reRenderControlAndClearCondition".
     */
    private String method;

    private List<WarnCommonConditionBo> conditionBos;

    private List<WarnQueryFieldBo> queryFieldBos;

    private List<WarnCalFieldBo> calFieldBos;

    /**
     * The enabled languages, one map per language.
     */
    private List<Map<String, Object>> enabledLang;

    /**
     * The filter operators the control offers, listed per key (e.g. per value type), one map per
     * operator.
     */
    private Map<String, List<Map<String, String>>> operatorMap;

    /**
     * Page status, an OperationStatus name.
     */
    private String status;

    /**
     * Current time in milliseconds, so that every call sends different data.
     */
    private String time;

    public boolean isInit() {
        return init;
    }

    public void setInit(boolean init) {
        this.init = init;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<WarnCommonConditionBo> getConditionBos() {
        return conditionBos;
    }

    public void setConditionBos(List<WarnCommonConditionBo> conditionBos) {
        this.conditionBos = conditionBos;
    }

    public List<WarnQueryFieldBo> getQueryFieldBos() {
        return queryFieldBos;
    }

    public void setQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
        this.queryFieldBos = queryFieldBos;
    }

    public List<WarnCalFieldBo> getCalFieldBos() {
        return calFieldBos;
    }

    public void setCalFieldBos(List<WarnCalFieldBo> calFieldBos) {
        this.calFieldBos = calFieldBos;
    }

    public List<Map<String, Object>> getEnabledLang() {
        return enabledLang;
    }

    public void setEnabledLang(List<Map<String, Object>> enabledLang) {
        this.enabledLang = enabledLang;
    }

    public Map<String, List<Map<String, String>>> getOperatorMap() {
        return operatorMap;
    }

    public void setOperatorMap(Map<String, List<Map<String, String>>> operatorMap) {
        this.operatorMap = operatorMap;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
