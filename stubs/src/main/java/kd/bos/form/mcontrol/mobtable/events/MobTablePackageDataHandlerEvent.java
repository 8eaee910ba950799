/*
 * Stand-in for the platform, not the platform: the event in which a listener sets a mobile table's
 * packaging handler.
 */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private transient MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler mobTablePackageDataHandler) {
        this.mobTablePackageDataHandler = mobTablePackageDataHandler;
    }
}
