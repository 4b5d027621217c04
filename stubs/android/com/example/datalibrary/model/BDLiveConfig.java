// Stand-in for the Baidu face demo module's (com.example.datalibrary) liveness settings.
// The stand-in detection runs no liveness test, so there are no thresholds to hold.
package com.example.datalibrary.model;

public class BDLiveConfig {
}
