/*
 * BADGE_NUMBER names the preferences file that holds the service's pending badge counter.
 */
package com.calvodex.fcm;

public class QuickstartPreferences {
    public static final String BADGE_NUMBER = "badge_number";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
