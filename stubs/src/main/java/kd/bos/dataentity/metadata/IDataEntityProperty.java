/*
 * Stand-in for the platform, not the platform: a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    DynamicObjectType getParent();

    boolean isDbIgnore();

    String getAlias();
}
