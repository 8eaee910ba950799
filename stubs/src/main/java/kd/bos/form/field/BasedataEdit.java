/*
 * Stand-in for the platform, not the platform: the edit control of a base-data field (one or several
 * references), which opens its picker (F7).
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /**
     * Stand-in action: a user opens the picker of this field (in the given entry row, or -1). The
     * listeners may change it; the picker is then shown and its parameter returned.
     */
    public ListShowParameter openF7(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(getProperty() instanceof MulBasedataProp ? ((MulBasedataProp) getProperty()).getBaseEntityId()
                : ((BasedataProp) getProperty()).getBaseEntityId());
        parameter.setCustomParam("f7FieldKey", getFieldKey());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getProperty(), parameter, row);
        for (BeforeF7SelectListener listener : new ArrayList<>(f7Listeners)) {
            listener.beforeF7Select(event);
        }
        view.showForm(parameter);
        return parameter;
    }
}
