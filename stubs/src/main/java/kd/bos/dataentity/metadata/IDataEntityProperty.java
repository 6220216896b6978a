// Stand-in for the Kingdee Cosmic platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    Class<?> getPropertyType();
}
