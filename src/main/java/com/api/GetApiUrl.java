/*
 * Holds REST and socket base URLs for three environments and exposes the production pair through
 * two mutable public fields.
 */
package com.api;

public class GetApiUrl {


    private static String DEV_API_URL = "https://devapi.residence.example/";
    private static String DEV_SOCKET_API_URL = "https://devapi.residence.example";

    private static String PROD_API_URL = "https://api.residence.example/";
    private static String PROD_SOCKET_API_URL = "https://api.residence.example";

    private static String QA_API_URL = "https://qaapi.residence.example/";
    private static String QA_SOCKET_API_URL = "https://qaapi.residence.example";

    /**
     * REST bases end with a slash and socket ones do not, so switching environment means changing
     * both fields together.
     */
    public static String ENV_API_URL = PROD_API_URL;
    public static String SOCKET_URL = PROD_SOCKET_API_URL;
}
