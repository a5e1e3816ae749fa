package com.calvodex;

/**
 * Holds the delegate that receives a new push token for binding the device.
 */
public class AppController {
    /**
     * Static, so one receiver at a time; the last assignment wins.
     */
    public static AppDelegate delegate;

    public interface AppDelegate {
        void onRegDevice(String token);
    }
}
