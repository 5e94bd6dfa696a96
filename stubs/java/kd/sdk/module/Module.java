package kd.sdk.module;

/** Stand-in for the host SDK's module marker. */
public interface Module {
}
