/*
 * Stand-in for the platform, not the platform: actions sent to the client of a view.
 */
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String action, Object param);
}
