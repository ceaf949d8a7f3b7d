// Stands in for the AppLovin MAX SDK (com.applovin:applovin-sdk), whose ad network cannot be reached here.
package com.applovin.mediation;

public interface MaxReward {
    int getAmount();
}
