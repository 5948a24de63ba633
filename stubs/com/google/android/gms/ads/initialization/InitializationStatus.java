/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: the members MainActivity calls, no real ads. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
