/*
 * Stand-in for the platform, not the platform: a control that holds other controls.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.FormDefinition;
import kd.bos.mvc.base.BaseView;

public class Container extends Control {

    /** The controls the form definition lists under this container ("items"). */
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        FormDefinition definition = ((BaseView) view).getFormDefinition();
        for (String itemKey : definition.getItemKeys(key)) {
            Control item = view.getControl(itemKey);
            if (item == null) {
                item = new Control();
                item.setKey(itemKey);
                item.setView(view);
            }
            items.add(item);
        }
        return items;
    }
}
