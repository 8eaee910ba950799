/*
 * Stand-in for the HR platform library, not the library itself: one cloud of the designer's
 * data-source tree, sent to the front end as it is. The form plugins only pass it on, so no
 * member is declared here yet.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

public class DataSourceCloudBo {
}
