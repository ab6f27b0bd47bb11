// Stand-in for Carry On's tschipp.carryon.Constants (not the real one): its client config.
package tschipp.carryon;

public final class Constants {
    public static final ClientConfig CLIENT_CONFIG = new ClientConfig();

    /** Carry On's client options reached here. */
    public static final class ClientConfig {
        /** Whether Carry On poses the arms of a carrying player. */
        public boolean renderArms = true;
    }
}
