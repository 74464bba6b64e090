// Stand-in for Google Analytics' Tracker: nothing calls it here.
package com.google.android.gms.analytics;

public class Tracker
{
}
