package kd.bos.entity.datamodel;

/** Stand-in for the host platform's IDataModel: the field values of an open form. */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);
}
