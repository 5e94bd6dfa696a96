package kd.bos.entity.validate;

/** Stand-in for the host platform's ValidataErrorCode: the kind of a validation failure. */
public enum ValidataErrorCode {
    Common,
    AttTimeout
}
