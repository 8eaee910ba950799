/*
 * Stand-in for the platform, not the platform: an operation run from a form.
 */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
