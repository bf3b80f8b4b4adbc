/*
 * Holds the request path for fetching privacy information as a shared constant.
 */
package unnamed;

public class PrivacyApi {
    public static String privacyInfoPath = "/privacy/info/get";
}
