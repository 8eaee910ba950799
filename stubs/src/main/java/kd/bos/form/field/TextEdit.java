/*
 * Stand-in for the platform, not the platform: the edit control of a text field. A click on its
 * button reaches the button-click listeners as a click whose source is this control.
 */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
