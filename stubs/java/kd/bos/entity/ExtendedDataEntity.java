package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidataErrorCode;

/** Stand-in for the host platform's ExtendedDataEntity: a data entity under validation, with its error code. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private ValidataErrorCode validataErrorCode = ValidataErrorCode.Common;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public ValidataErrorCode getValidataErrorCode() {
        return validataErrorCode;
    }

    public void setValidataErrorCode(ValidataErrorCode validataErrorCode) {
        this.validataErrorCode = validataErrorCode;
    }
}
