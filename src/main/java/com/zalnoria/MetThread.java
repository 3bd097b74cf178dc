/*
 * Feeds PCM byte buffers to the player's AudioTrack from a background loop, in one of two modes
 * chosen by the play-type string. In "MET" mode it copies the player's outputTrack and writes it
 * over and over; in any other mode it cycles through player.chunkSetBuffers in order, wrapping
 * back to the first. run() calls the mode's writer every 50 ms until cancel() or an exception sets
 * the volatile cancelled flag. Writes are non-blocking, so bytesWritten carries progress across
 * loop passes.
 */
package com.zalnoria;

import android.media.AudioTrack;

import java.util.Arrays;
import java.util.Iterator;

class MetThread implements Runnable {

    MetThread (AndroidAudioPlayer incomingPlayer, String playType) {
        player = incomingPlayer;
        threadPlayType = playType;
        // Loads the first buffer before any write, so run() never starts with a null threadTrack
        // or currentSetBuffer.
        setThreadTrack();
        prepareToPlayAudioTrack();
        player.audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack track) {

                }

                @Override
                public void onPeriodicNotification(final AudioTrack track) {
                    // Only chunk mode sets a notification period here; the first notification
                    // stops playback unless chunk looping is on.
                    if (player.chunkPlaying && !player.chunkLoopOn) {
                        player.stopMetronome(null);
                    }
                }
            });
    }

    private void setThreadTrack() {
        if (threadPlayType == "MET") {
            threadTrack = Arrays.copyOf(player.outputTrack, player.outputTrack.length);
        } else {
            // Takes the buffer at the index, then advances it; with 3 buffers the order is 0, 1,
            // 2, 0.
            currentSetBuffer = player.chunkSetBuffers.get(currentSetBufferIndex++);
            if (currentSetBufferIndex >= player.chunkSetBuffers.size()) {
                currentSetBufferIndex = 0;
            }
        }
    }

    private void prepareToPlayAudioTrack() {
        if (threadPlayType == "CHUNK") {
            player.audioTrack.setPositionNotificationPeriod(player.totalChunkBufferLength/4);
        } else if (threadPlayType == "MET") {
            player.audioTrack.setNotificationMarkerPosition((int) (player.outputTrack.length/4.5));
        }
    }

    @Override
    public void run() {
        while (!cancelled) {
            if (threadPlayType == "MET") {
                runMet();
            } else {
                runChunk();
            }
            try {
                // The pause keeps the loop from spinning between non-blocking writes; an interrupt
                // lands in the catch and ends the loop.
                Thread.sleep(50);
            } catch (Exception e) {
                e.printStackTrace();
                cancelled = true;
            }
        }
    }

    private void runChunk() {
        try {
            int writeCount = currentSetBuffer.length - bytesWritten;
            // Rounds the remainder down to a multiple of 4 bytes, e.g. 1030 becomes 1028.
            if (writeCount % 4 != 0) {
                writeCount = writeCount - (writeCount % 4);
            }
            // A non-blocking write may accept fewer bytes than asked, so the offset moves by the
            // returned count and the rest is retried on the next pass.
            bytesWritten += player.audioTrack.write(currentSetBuffer, bytesWritten, writeCount, AudioTrack.WRITE_NON_BLOCKING);
            // Within 4 bytes of the end counts as finished, since rounding can leave up to 3
            // bytes unwritten.
            if (Math.abs(bytesWritten - currentSetBuffer.length) < 4) {
                bytesWritten = 0;
                setThreadTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
        }
    }

    private void runMet() {
        try {
            int writeCount = threadTrack.length - bytesWritten;
            if (writeCount % 4 != 0) { writeCount = writeCount - (writeCount % 4); }
            bytesWritten += player.audioTrack.write(threadTrack, bytesWritten, writeCount, AudioTrack.WRITE_NON_BLOCKING);
            if (Math.abs(bytesWritten - threadTrack.length) < 4) {
                bytesWritten = 0;
                // Copies outputTrack again, so the next pass uses the player's current track.
                setThreadTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelled = true;
        }
    }

    /**
     * Only sets the flag; the loop exits after the current write and sleep.
     */
    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }

    AndroidAudioPlayer player;

    private volatile boolean cancelled;

    private byte[] threadTrack;

    /**
     * Byte offset into whichever buffer the current mode is writing.
     */
    private int bytesWritten = 0;

    private String threadPlayType;

    private byte[] currentSetBuffer = null;

    /**
     * Index of the next chunk buffer to load.
     */
    private int currentSetBufferIndex = 0;

    private Iterator<byte[]> setBufferListIterator = null;
}
