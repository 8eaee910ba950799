/*
 * Stand-in for the HR platform library, not the library: works out the supplementary (complex)
 * type and the control type of queried fields from the entity metadata, and resolves field
 * aliases to the entity's properties.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public final class AnalyseObjectUtil {

    private AnalyseObjectUtil() {
    }

    /** A LocaleString holding every language of the model's multi-language value. */
    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return LocaleString.fromMap(value);
    }

    /** The complex type of a field referring to this base-data entity: base data when it is known. */
    public static String getBaseDataType(String baseDataNum) {
        return EntityMetadataCache.exists(baseDataNum) ? FieldComplexType.BASE_DATA.getValue()
                : FieldComplexType.NORMAL.getValue();
    }

    /** Whether the complex type is one of the base-data kinds. */
    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /** Sets on each field the control its value is edited with, from its entity's metadata. */
    public static void setFieldControlType(List<? extends QueryFieldCommonBo> fields) {
        for (QueryFieldCommonBo field : fields) {
            field.setControlType(getControlType(property(field.getEntityNumber(), field.getFieldPath()),
                    field.getComplexType()));
        }
    }

    /** The control of a property; a field of referenced base data is picked as that base data. */
    static String getControlType(IDataEntityProperty property, String complexType) {
        FieldControlType type = FieldControlType.TEXT;
        if (FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType)) {
            type = FieldControlType.HIS_BASE_DATA;
        } else if (property instanceof OrgProp || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)) {
            type = FieldControlType.ORG;
        } else if (property instanceof BasedataProp || isBaseDataType(complexType)) {
            type = FieldControlType.BASE_DATA;
        } else if (property instanceof MuliLangTextProp) {
            type = FieldControlType.MUL_LANG_TEXT;
        } else if (property instanceof ComboProp) {
            type = FieldControlType.COMBO;
        } else if (property instanceof IntegerProp) {
            type = FieldControlType.INTEGER;
        } else if (property instanceof LongProp) {
            type = FieldControlType.BIGINT;
        } else if (property instanceof DecimalProp) {
            type = FieldControlType.DECIMAL;
        } else if (property instanceof DateTimeProp) {
            type = FieldControlType.DATE_TIME;
        } else if (property instanceof DateProp) {
            type = FieldControlType.DATE;
        } else if (property instanceof BooleanProp) {
            type = FieldControlType.CHECKBOX;
        }
        return type.getValue();
    }

    /**
     * The property a field alias names in the entity: its path ("org"), or the path led by the
     * entity's alias in a query ("hr_person.org"); null when there is none.
     */
    public static IDataEntityProperty parseFieldAliasGetProperty(String entityNumber, String alias,
                                                                 MainEntityTypeUtil entityTypeUtil) {
        if (alias == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        String first = alias.split("\\.")[0];
        boolean led = alias.contains(".") && EntityMetadataCache.getDataEntityType(entityNumber).getProperty(first) == null;
        return property(entityNumber, led ? alias.substring(first.length() + 1) : alias);
    }

    /** The property a path such as "org.name" or "entry.field" names in the entity, or null. */
    static IDataEntityProperty property(String entityNumber, String path) {
        if (entityNumber == null || path == null || !EntityMetadataCache.exists(entityNumber)) {
            return null;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = null;
        for (String segment : path.split("\\.")) {
            if (type == null) {
                return null;
            }
            property = type.getProperty(segment);
            if (property instanceof EntryProp) {
                type = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            } else if (property instanceof BasedataProp && EntityMetadataCache.exists(((BasedataProp) property).getBaseEntityId())) {
                type = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return property;
    }
}
