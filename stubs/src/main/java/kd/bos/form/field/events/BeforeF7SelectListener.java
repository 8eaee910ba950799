/*
 * Stand-in for the platform, not the platform: hears the opening of a base-data picker.
 */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
