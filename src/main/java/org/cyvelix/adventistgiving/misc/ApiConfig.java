/*
 * Every getter returns either a constant or a system property with a built-in default. Each call
 * reads the property afresh, so a change made before the call takes effect.
 */
package org.cyvelix.adventistgiving.misc;

/**
 * Server addresses, client credentials, content types and the preference keys. The API and web
 * base URLs come from the system properties api.base.url and web.base.url, so a run can point
 * them at another server.
 */
public class ApiConfig {

    public static String getApiBaseUrl() {
        // System.getProperty returns the default when the property is not set.
        return System.getProperty("api.base.url", "http://localhost:8080/");
    }

    public static String getWebBaseUrl() {
        return System.getProperty("web.base.url", "http://localhost:8080/");
    }

    /**
     * Set through the video.config.base.url property, with its own default.
     */
    public static String getVideoConfigBaseUrl() {
        return System.getProperty("video.config.base.url", "https://player.vimeo.com/");
    }

    /**
     * The client credentials are fixed strings, not taken from properties.
     */
    public static String getClientId() {
        return "adventistgiving-android";
    }

    public static String getClientSecret() {
        return "adventistgiving-android-secret";
    }

    /**
     * The JSON:API media type; the utf-8 variant below adds the charset parameter.
     */
    public static String getJsonApiContentType() {
        return "application/vnd.api+json";
    }

    public static String getJsonApiContentTypeUtf8() {
        return "application/vnd.api+json; charset=utf-8";
    }

    /**
     * These keys name stored values; changing a string here leaves data saved under the old key
     * unread.
     */
    public static String getAccessTokenKey() {
        return "AccessToken";
    }

    public static String getSavedChurchIdKey() {
        return "SavedChurchId";
    }

    public static String getDonateFragmentStatusKey() {
        return "DonateFragmentStatus";
    }

    public static String getLastUsedLoginEmailKey() {
        return "LastUsedLoginEmail";
    }

    public static String getForceRefreshProfileKey() {
        return "ForceRefreshProfile";
    }

    public static String getForceRefreshNormalDonationsListKey() {
        return "ForceRefreshNormalDonationsList";
    }

    public static String getForceRefreshRecurringDonationsListKey() {
        return "ForceRefreshRecurringDonationsList";
    }

    public static String getForceRefreshRecurringDonationDetailsKey() {
        return "ForceRefreshRecurringDonationDetails";
    }
}
