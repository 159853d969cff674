package beldetia.license;

/**
 * Stand-in for outside code that can't be had: the licence handler. No licence can be had here, so
 * every check is refused.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public void checkLicense(String product) {
        throw new IllegalStateException("No licence for " + product);
    }
}
