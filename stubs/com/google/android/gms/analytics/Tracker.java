// Stand-in for the Play services analytics Tracker (not served): the app only holds a reference.
package com.google.android.gms.analytics;

public class Tracker {
}
