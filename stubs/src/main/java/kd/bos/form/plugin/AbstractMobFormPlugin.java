/*
 * Stand-in for the platform, not the platform: base of mobile form plugins.
 */
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
