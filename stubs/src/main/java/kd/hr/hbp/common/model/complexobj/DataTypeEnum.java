/*
 * Stand-in for the HR platform library, not the library itself: the value types of a queried or
 * calculated field. The key is what JSON and the page cache store as "valueType".
 */
package kd.hr.hbp.common.model.complexobj;

public enum DataTypeEnum {
    STRING("string"),
    LOCALESTRING("localestring"),
    DATETIME("datetime"),
    INTEGER("integer"),
    LONG("long"),
    BIGDECIMAL("bigdecimal"),
    BOOLEAN("boolean"),
    LONG_ARRAY("long_array");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }

    /**
     * The constant whose key equals the given key, or null for null or an unknown key.
     */
    public static DataTypeEnum of(String dataTypeKey) {
        for (DataTypeEnum value : values()) {
            if (value.dataTypeKey.equals(dataTypeKey)) {
                return value;
            }
        }
        return null;
    }
}
