// Stand-in for AppLovin MAX's ad handle (not served by any registry here).
package com.applovin.mediation;

/**
 * This has none of MAX's getters.
 */
public interface MaxAd {
}
