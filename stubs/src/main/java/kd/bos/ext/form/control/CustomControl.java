/*
 * Stand-in for the platform, not the platform: a custom (client-side) control; the data a plugin sends it is
 * recorded on the view, in order.
 */
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Object data) {
        record(data);
    }
}
