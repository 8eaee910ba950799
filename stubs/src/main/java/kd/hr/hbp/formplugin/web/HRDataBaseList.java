/*
 * Stand-in for the HR platform library, not the library: base of the HR list plugins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
