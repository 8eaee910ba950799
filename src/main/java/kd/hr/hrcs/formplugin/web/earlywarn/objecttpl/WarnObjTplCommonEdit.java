/*
 * Base of the warning object template edit form: it holds the processors the form's events are
 * handed to. Each is made with this plugin, so they all reach the same view, model and page cache,
 * and the callbacks they register come back to this plugin.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class WarnObjTplCommonEdit extends HRDataBaseEdit {

    protected final WarnObjTplEntityProcessor entityProcessor = new WarnObjTplEntityProcessor(this);

    protected final WarnObjTplFieldProcessor fieldProcessor = new WarnObjTplFieldProcessor(this);

    protected final WarnObjTplDataProcessor dataProcessor = new WarnObjTplDataProcessor(this);

    protected final WarnObjTplFormProcessor formProcessor = new WarnObjTplFormProcessor(this);

    protected final WarnObjTplInitProcessor initProcessor = new WarnObjTplInitProcessor(this);

    protected final WarnObjTplCommonProcessor commonProcessor = new WarnObjTplCommonProcessor(this);
}
