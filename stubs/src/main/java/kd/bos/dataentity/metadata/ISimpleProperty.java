/*
 * Stand-in for the platform, not the platform: a property that holds one plain value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
