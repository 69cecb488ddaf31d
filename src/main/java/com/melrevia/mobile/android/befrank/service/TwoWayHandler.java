/*
 * Callback with one success and one failure method, used by login and token exchange.
 */
package com.melrevia.mobile.android.befrank.service;

public interface TwoWayHandler {
    public void positive();
    public void negative();
}
