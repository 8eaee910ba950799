/*
 * Stand-in for the platform, not the platform: a property of a data entity type.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    String getAlias();
}
