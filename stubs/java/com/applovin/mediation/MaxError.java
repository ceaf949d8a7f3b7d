// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
package com.applovin.mediation;

/** The error a failed ad load or display is reported with. */
public interface MaxError {
}
