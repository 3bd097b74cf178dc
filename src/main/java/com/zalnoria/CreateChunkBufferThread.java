/*
 * Builds rehearsal audio on a background thread. For each set in order it converts the set's beat
 * settings and subdivisions, then appends one PCM buffer per counted beat to the player's
 * chunkSetBuffers through insertSubdivisionsToBeat, adding each length to totalChunkBufferLength.
 * It reads the player's innerBeatsOn, subdivisionsOn and tempoModifier while running. An
 * interrupt, checked before each beat, stops the work and marks it cancelled, and any exception
 * does the same; completing every set sets finished.
 */
package com.zalnoria;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CreateChunkBufferThread implements Runnable{
    AndroidAudioPlayer player;
    private volatile boolean cancelled;
    private List<SetObject> chunk = null;
    public boolean finished = false;

    CreateChunkBufferThread(AndroidAudioPlayer player, List<SetObject> chunk){
        this.player = player;
        this.chunk = chunk;
    }

    @Override
    public void run() {
        try {
            player.totalChunkBufferLength = 0;
            for (SetObject set: chunk) {
                JSONObject timeSigOfSet = set.timeSig;
                //modify tempo by time signature
                double tsigFactor = player.getTimeSigFactor(timeSigOfSet.getDouble("denom"), timeSigOfSet.getDouble("beat"));
                int counts = set.counts;
                //create beats map for setobject
                int repeats = 0;
                Map<String, Integer> setbeats = new HashMap<String, Integer>();
                Iterator<String> beatKeys = set.beatSettings.keys();
                while(beatKeys.hasNext()){
                    String key = beatKeys.next();
                    int beat_num = Integer.parseInt(key);
                    if (beat_num > repeats){
                        repeats = beat_num;
                    }
                    int beatActivation = set.beatSettings.getInt(key);
                    setbeats.put(key, beatActivation);
                }
                //create subdivisions map for setobject
                Map<String, Map<String, Integer>> setsubdivisions = player.convertSetSubdivisions(set.subdivisions);

                //create rehearsal "sound track" for set chunk
                int beat = 1;
                // beat cycles through 1..repeats across the counts; with beats 1 to 3 and 7 counts
                // it runs 1,2,3,1,2,3,1.
                for(int i =0; i<counts; i++){
                    // stopMetronome interrupts this thread to cancel the job.
                    if (Thread.currentThread().isInterrupted()) {
                        cancel();
                        return;
                    }
                    // Example: tempo 100 with modifier 1 in x/4 with beat 1 gives 60*44100*4/100 =
                    // 105840 bytes, already a multiple of 4.
                    double currentTempo = player.getValidModifiedTempo(set.tempo) / tsigFactor;
                    Log.d("factoredTempo:", ""+currentTempo);
                    //calculate required buffer length for one beat
                    int qnoteBufferLength = (int) (60 * AndroidAudioPlayer.SAMPLE_RATE * 4 / currentTempo);
                    if(qnoteBufferLength % 4 != 0){
                        qnoteBufferLength -= qnoteBufferLength % 4;
                    }
                    //create the byte[] buffer that will hold the beat's audiotrack buffer data
                    byte[] qnoteBuffer = new byte[qnoteBufferLength];
                    player.totalChunkBufferLength += qnoteBuffer.length;
                    //build up this single beat buffer from its subdivisions
                    player.insertSubdivisionsToBeat(qnoteBuffer, setsubdivisions, setbeats, beat, player.innerBeatsOn, player.subdivisionsOn);
                    player.chunkSetBuffers.add(qnoteBuffer);
                    beat++;
                    if(beat > repeats){
                        beat = 1;
                    }
                }
            }
            // Set only after every set has been built without interruption.
            finished = true;
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
        }
    }
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
