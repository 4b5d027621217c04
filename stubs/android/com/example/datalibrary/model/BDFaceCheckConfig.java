// Stand-in for the Baidu face demo module's (com.example.datalibrary) detection check settings.
// The stand-in detection takes every frame as one face, so there are no thresholds to hold.
package com.example.datalibrary.model;

public class BDFaceCheckConfig {
}
