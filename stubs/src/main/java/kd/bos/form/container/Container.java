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
    private List<Control> items;

    /**
     * The controls the form definition lists under this container ("items"), and those added to
     * the list since; a container built at run time holds only those added.
     */
    public List<Control> getItems() {
        if (items != null) {
            return items;
        }
        items = new ArrayList<>();
        FormDefinition definition = view instanceof BaseView ? ((BaseView) view).getFormDefinition() : null;
        for (String itemKey : definition == null ? new ArrayList<String>() : definition.getItemKeys(key)) {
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
