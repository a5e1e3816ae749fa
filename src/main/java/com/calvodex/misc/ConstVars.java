/*
 * App-wide constants: package and site identifiers, service endpoints, an API token, a push
 * prefix, and the outcome types that the in-app browser uses.
 */
package com.calvodex.misc;

public class ConstVars {
    public static final String PACKAGE_NAME =  "com.calvodex.deepjoy";
    public static final String TEMPLE_ID = "deepjoy";
    public static final String TEMPLE_URL = "https://apps.service.example/#/home/deepjoy";
    public static final String PUSH_MESSAGE_URL = "https://apps.service.example/#/push/deepjoy";
    public static final String CONTACT_MESSAGE_URL = "https://apps.service.example/#/contact/deepjoy";
    public static final String URL_REG = "https://apps.service.example/api/mobile/reg";
    public static final String API_TOKEN = "YOUR_API_TOKEN";
    public static final String GCM_PREFIX = "a_";

    /**
     * Used both as the browser's launch status and as the result type it reports.
     */
    public static enum DoneType {
        Trade,
        TradeCancel,
        Browser,
        Facebook,
        None
    }

}
