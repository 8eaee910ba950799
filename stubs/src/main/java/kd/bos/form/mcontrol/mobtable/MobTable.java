/*
 * Stand-in for the platform, not the platform: a mobile table. When the form binds, it creates its
 * columns (its listeners add them), lets its packaging listeners choose the handler that turns the
 * data into rows, and records the handler's result on the view.
 */
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.IMobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

/**
 * On each bindData the columns are rebuilt from an empty list that the column listeners fill. The
 * packaging listeners then run in order from a base handler, so the last one to set a handler
 * decides. That handler's result is recorded.
 */
public class MobTable extends Control {
    private final List<IBeforeCreateMobTableColumnsListener> columnsListeners = new ArrayList<>();
    private final List<IMobTablePackageDataHandlerListener> handlerListeners = new ArrayList<>();
    private List<MobTableColumn> mobTableColumns = new ArrayList<>();

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        columnsListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(IMobTablePackageDataHandlerListener listener) {
        handlerListeners.add(listener);
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    @Override
    public void bindData() {
        BeforeCreateMobTableColumnsEvent columnsEvent = new BeforeCreateMobTableColumnsEvent(this, new ArrayList<>());
        for (IBeforeCreateMobTableColumnsListener listener : columnsListeners) {
            listener.beforeCreateMobTableColumns(columnsEvent);
        }
        mobTableColumns = columnsEvent.getMobTableColumns();
        MobTablePackageDataHandlerEvent handlerEvent = new MobTablePackageDataHandlerEvent(this);
        handlerEvent.setMobTablePackageDataHandler(new MobTablePackageDataHandler());
        for (IMobTablePackageDataHandlerListener listener : handlerListeners) {
            listener.createPackageDataHandler(handlerEvent);
        }
        MobTableHandleResult result = handlerEvent.getMobTablePackageDataHandler()
                .handleData(new MobTablePackageDataHandlerArgs(view, mobTableColumns));
        record(result);
    }
}
