/*
 * Stand-in for the HR platform library, not the library itself: one cloud of the designer's
 * data-source tree with the business entities a template can take from it. JSON bean.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSourceCloudBo {

    private String name;

    /**
     * The entities of the cloud, each {number, name}.
     */
    private final List<Map<String, String>> entities = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, String>> getEntities() {
        return entities;
    }
}
