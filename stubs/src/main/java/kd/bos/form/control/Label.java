/*
 * Stand-in for the platform, not the platform: a label; its text is recorded on the view.
 */
package kd.bos.form.control;

import kd.bos.mvc.base.BaseView;

public class Label extends Control {

    public void setText(String text) {
        ((BaseView) view).setText(key, text);
    }
}
