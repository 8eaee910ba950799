/*
 * Stand-in for the platform, not the platform: the model behind a list control.
 */
package kd.bos.entity.list;

public interface IListModel {

    IListDataProvider getProvider();
}
