package kd.bos.cache;

/** Stand-in for the host's distributed cache HA policy: one in-process store here, so the policy is not kept. */
public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean ha, boolean local) {
    }
}
