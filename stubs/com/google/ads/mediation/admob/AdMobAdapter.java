// A stand-in for the Google Mobile Ads SDK (only the members the app calls).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
