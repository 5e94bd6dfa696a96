package kd.bos.servicehelper.license;

/**
 * Stand-in for the host's licence server, which always refuses: no licence is held, so it
 * reports the unlicensed type and the licence watermark stays in force.
 */
public final class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    public static String getLicenseType() {
        return "UNLICENSED";
    }
}
