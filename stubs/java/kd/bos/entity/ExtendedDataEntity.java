package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ValidataErrorCode;

/** Stand-in for the host platform's ExtendedDataEntity: the error code of a data entity under validation. */
public class ExtendedDataEntity {

    private ValidataErrorCode validataErrorCode = ValidataErrorCode.Common;

    public ExtendedDataEntity(DynamicObject dataEntity) {
    }

    public ValidataErrorCode getValidataErrorCode() {
        return validataErrorCode;
    }

    public void setValidataErrorCode(ValidataErrorCode validataErrorCode) {
        this.validataErrorCode = validataErrorCode;
    }
}
