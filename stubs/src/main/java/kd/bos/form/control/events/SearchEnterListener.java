/*
 * Stand-in for the platform, not the platform: hears the enter key in a search box. No plugin of
 * the module calls or overrides its members, so the stand-in declares none.
 */
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
