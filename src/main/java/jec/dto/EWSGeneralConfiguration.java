package jec.dto;

/**
 * Process-wide EWS settings read by EwsRequestBuilder.
 */
public class EWSGeneralConfiguration {
    /**
     * These match the EWS RequestServerVersion values; setExchangeVersion interns its argument so
     * == against them works. Being static, one setting applies to every connector in the JVM.
     */
    public static final String SERVER_TYPE_EXCHANGE = "Exchange";
    public static final String EXCHANGE_VERSION_2010 = "Exchange2010";
    public static final String EXCHANGE_VERSION_2010SP1 = "Exchange2010_SP1";
    public static final String EXCHANGE_VERSION_2010SP2 = "Exchange2010_SP2";

    /** null = the builder sends "Exchange2007_SP1". */
    private static String exchangeVersion = null;
    private static String serverType = SERVER_TYPE_EXCHANGE;

    public static String getExchangeVersion() {
        return exchangeVersion;
    }

    /**
     * Stored interned: EwsRequestBuilder compares the version with == against the constants
     * above, so an equal string built at runtime is stored as the constant itself.
     */
    public static void setExchangeVersion(String version) {
        exchangeVersion = version == null ? null : version.intern();
    }

    /** Never null. */
    public static String getServerType() {
        return serverType;
    }

    /** Any other value than SERVER_TYPE_EXCHANGE (e.g. "Kerio") selects the other requests; null = Exchange. */
    public static void setServerType(String type) {
        serverType = type == null ? SERVER_TYPE_EXCHANGE : type;
    }
}
