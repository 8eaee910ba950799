/*
 * Stand-in for the platform, not the platform: an operation of a form, with its key and options.
 */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
