/*
 * Stand-in for the HR platform library, not the library: the base-data settings of an entity,
 * read from its metadata file (metadata/<number>.json, top-level "audit": true when its records
 * go through audit).
 */
package kd.hr.hbp.business.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public final class HRBaseDataConfigUtil {

    private HRBaseDataConfigUtil() {
    }

    /** Whether records of the entity are audited before use. */
    public static boolean getAudit(String entityNumber) {
        JSONObject definition = EntityMetadataCache.readJson("metadata/" + entityNumber + ".json");
        return definition != null && definition.getBooleanValue("audit");
    }
}
