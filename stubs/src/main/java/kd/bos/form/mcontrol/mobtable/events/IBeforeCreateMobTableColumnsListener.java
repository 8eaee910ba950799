/*
 * Stand-in for the platform, not the platform: hears a mobile table create its columns.
 */
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {

    void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
