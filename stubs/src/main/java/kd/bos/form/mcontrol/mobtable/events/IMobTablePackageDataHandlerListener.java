/*
 * Stand-in for the platform, not the platform: chooses the handler that packages a mobile table's
 * rows.
 */
package kd.bos.form.mcontrol.mobtable.events;

@FunctionalInterface
public interface IMobTablePackageDataHandlerListener {

    void createPackageDataHandler(MobTablePackageDataHandlerEvent event);
}
