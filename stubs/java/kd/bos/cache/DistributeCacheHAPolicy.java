package kd.bos.cache;

/** Stand-in for the host's distributed cache HA policy (one in-process store here, so only kept). */
public class DistributeCacheHAPolicy {

    private final boolean ha;
    private final boolean local;

    public DistributeCacheHAPolicy(boolean ha, boolean local) {
        this.ha = ha;
        this.local = local;
    }

    public boolean isHa() {
        return ha;
    }

    public boolean isLocal() {
        return local;
    }
}
