// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
package com.applovin.sdk;

/** What initialisation hands its listener. */
public interface AppLovinSdkConfiguration {
    String getCountryCode();
}
