/*
 * Holds one set's settings as public fields: a count, a tempo, and JSON objects for time
 * signature, beat settings and subdivisions, stored as given without checks.
 */
package com.zalnoria;

import org.json.JSONObject;

class SetObject {

    public SetObject(int counts, int tempo, JSONObject timeSig, JSONObject beatSettings, JSONObject subdivisions) {
        this.counts = counts;
        this.tempo = tempo;
        this.timeSig = timeSig;
        this.beatSettings = beatSettings;
        this.subdivisions = subdivisions;
    }

    public int counts;
    public int tempo;
    public JSONObject timeSig;
    public JSONObject beatSettings;
    public JSONObject subdivisions;
}
