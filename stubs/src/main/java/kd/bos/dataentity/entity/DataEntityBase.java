/*
 * Stand-in for the platform, not the platform: base of data entities.
 */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
