/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.calvodex.deepjoy;

@SuppressWarnings("accessible")
public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.calvodex.deepjoy.permission.C2D_MESSAGE";
    };
}
