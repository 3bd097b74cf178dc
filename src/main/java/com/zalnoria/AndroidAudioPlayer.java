/*
 * Plays a looping alarm and a metronome, built by assembling raw PCM bytes from bundled WAV
 * resources and streaming them through an AudioTrack, as a Capacitor plugin. init must run first:
 * it maps subdivision names to raw resource names and loads each resource into memory. The setters
 * store tempo, time signature, beat activations and subdivision volumes in shared fields, and
 * rebuild the one-bar outputTrack while the track is playing. startMetronome and
 * playRehearsalChunk both call stopMetronome first, then build a new AudioTrack and start a
 * MetThread. Chunk beats are built by a CreateChunkBufferThread that reads and writes this
 * object's public fields.
 */
package com.zalnoria;

import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NativePlugin()
public class AndroidAudioPlayer extends Plugin {


    private MediaPlayer alarmPlayer = null;
    /**
     * Streaming output replaced by each start call and released in stopMetronome.
     */
    public AudioTrack audioTrack;
    private SoundPool soundPool = null;
    private int alarmSound = 0;
    /**
     * One bar of metronome PCM built by setMetronomeBuffer; stopMetronome sets it to null.
     */
    public byte[] outputTrack = new byte[0];
    private Thread metThread = null;
    /**
     * Bytes skipped at the start of every loaded WAV resource so only sample data is copied into
     * beat buffers.
     */
    private final int WAV_HEADER = 44;
    private int tempo = 120;
    /**
     * Multiplier used by getValidModifiedTempo; at its initial 0 every modified tempo clamps to 10
     * until setTempoModifier supplies a value.
     */
    private double tempoModifier = 0;
    public float volume = 1;
    /**
     * The track volume is isOn times volume, so an isOn of 0 mutes it.
     */
    public int isOn = 1;

    private boolean countInOn = false;
    public boolean chunkLoopOn = false;
    private int countIn = 0;
    public boolean innerBeatsOn = false;
    public boolean subdivisionsOn = false;

    /**
     * Keys num, denom and beat, filled by setTimeSignature; setMetronomeBuffer reads all three, so
     * that call must come first.
     */
    private Map<String, Double> timeSignature = new HashMap<String, Double>();
    /**
     * Beat number as a string mapped to its activation: 0 silent, 1 inner beat, 2 accented beat,
     * as read by insertSubdivisionsToBeat.
     */
    private Map<String, Integer> metBeats = new HashMap<String, Integer>();

    public final static int SAMPLE_RATE = 44100;


    public boolean chunkPlaying = false;
    private List<SetObject> chunk = null;
    /**
     * Per-beat PCM buffers appended in play order by CreateChunkBufferThread;
     * totalChunkBufferLength sums their lengths.
     */
    public List<byte[]> chunkSetBuffers = new ArrayList<>();
    public int totalChunkBufferLength = 0;
    /**
     * Pending playRehearsalChunk call, held unresolved until stopMetronome resolves it with
     * interrupt set to true.
     */
    private PluginCall playRehearsalChunkCall = null;
    private Thread createChunkBufferThread = null;
    /**
     * Time signature and subdivision set shared by every count-in; insertCountIn overwrites only
     * its beat value.
     */
    private JSONObject countOffTimeSig = new JSONObject();
    private JSONObject countOffSubdivisions = new JSONObject();
    private Map<String, Map<String, Integer>> subdivisions = new HashMap<String, Map<String, Integer>>();
    //the delay of each subdivision, as a fraction of the beat
    private String[][] subdivisionBeatDelayMapping = {
        {"COUNTOFF", "1.0"},
        {"ACCENT_QUARTER" , "0.2000000000000000000000000000"},
        {"FIVELET_SUBDIVISION", "0.050000000000000000000000"},
        {"SIXTEENTH_SUBDIVISION" , "0.08333333333333333333333333"},
        {"TRIPLET_SUBDIVISION", "0.06666666666666666666666666"},
        {"FIVELET_SUBDIVISION" , "0.100000000000000000000000"},
        {"EIGHTH_SUBDIVISION" , "0.10000000000000000000000"},
        {"FIVELET_SUBDIVISION" , "0.066666666666666666666666"},
        {"TRIPLET_SUBDIVISION" , "0.083333333333333333333333"},
        {"SIXTEENTH_SUBDIVISION", "0.05000000000000000000000000"},
        {"FIVELET_SUBDIVISION" , "0.20000000000000000000000000"}
    };
    /**
     * Subdivision key to resource name prefix; in the accent prefix the {0} is replaced by the
     * accent volume and the quarter volume is appended.
     */
    private Map<String, String> subdivisionFileMapping = new HashMap<String, String>();
    /**
     * Resource name to raw resource id, with one entry per volume step.
     */
    private Map<String,Integer> soundResourceMapping = new HashMap<>();
    /**
     * Resource name to the whole file bytes, WAV header included.
     */
    private Map<String,byte[]> audioBuffers = new HashMap<String,byte[]>();



    @PluginMethod
    public void init(PluginCall call) throws IOException, JSONException {
        // Order matters: resource names are derived from the file prefixes, and buffers are loaded
        // for each resource name.
        initSubdivisionFileMapping();
        initSoundResourceMapping();
        initAudioBuffers();
        initCountoffConsts();
        call.resolve();
    }

    /**
     * Builds a one-stream pool, using the builder on API 21 and the older constructor below it.
     */
    private void createSoundPool(){
        if (Build.VERSION.SDK_INT >= 21 ) {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

                SoundPool.Builder builder= new SoundPool.Builder();
                builder.setMaxStreams(1);
                builder.setAudioAttributes(audioAttrib);
                soundPool= builder.build();
            }
        else {
            soundPool= new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
    }

    private void initSubdivisionFileMapping(){
        subdivisionFileMapping.put("COUNTOFF", "countoff_");
        subdivisionFileMapping.put("ACCENT_QUARTER" , "accentquarternote_{0}_");
        subdivisionFileMapping.put("EIGHTH_SUBDIVISION" , "eighthnote_");
        subdivisionFileMapping.put("SIXTEENTH_SUBDIVISION", "sixteenthnote_");
        subdivisionFileMapping.put("TRIPLET_SUBDIVISION", "triplet_");
        // FIVELET_SUBDIVISION shares the triplet prefix, so both keys resolve to the same
        // resources.
        subdivisionFileMapping.put("FIVELET_SUBDIVISION" , "triplet_");
    }

    /**
     * A zero or negative volume is written as 00. Example: prefix accentquarternote_{0}_ with 70
     * and 40 splits around {0}, joins with 70 and appends 40, giving accentquarternote_70_40;
     * prefix eighthnote_ with 30 and null gives eighthnote_30.
     */
    private String fillInSoundFileName(String fileNameMapping, Integer num1, Integer num2){
        String num1str = num1 > 0 ? ""+num1: "00";
        if(num2 !=null){
            String num2str = num2 > 0 ? ""+num2: "00";
            return String.join(num1str, fileNameMapping.split("(\\{0\\})")) + num2str;
        }
        else{
            return fileNameMapping + num1str;
        }
    }

    /**
     * Registers one name per volume from 10 to 100 in steps of 10. The accent-quarter prefix gets
     * every pair of accent and quarter volumes from 0 to 100 except both 0, which is 120 names.
     * getIdentifier returns 0 for a name with no resource.
     */
    private void initSoundResourceMapping(){
        Resources resources = getContext().getResources();
        for ( String key : subdivisionFileMapping.keySet() ) {
            for (int i = 0; i<=100; i+=10){
                if(key == "ACCENT_QUARTER"){
                    for (int j = 0; j<=100; j+=10){
                        if(i != 0 || j != 0){
                            String fileName = fillInSoundFileName(subdivisionFileMapping.get(key), i, j);
                            int resourceId = resources.getIdentifier(fileName, "raw", getContext().getPackageName());
                            soundResourceMapping.put(fileName, resourceId);
                        }
                    }
                }
                else{
                    if(i != 0) {
                        String fileName = fillInSoundFileName(subdivisionFileMapping.get(key), i, null);
                        int resourceId = resources.getIdentifier(fileName, "raw", getContext().getPackageName());
                        soundResourceMapping.put(fileName, resourceId);
                    }
                }
            }
        }
    }



    /**
     * Reads each mapped resource whole, sizing the array from available(). A read failure is
     * printed and leaves that name without a buffer, which insertSubdivisionsToBeat treats as
     * silence.
     */
    private void initAudioBuffers() throws IOException {
        Resources resources = getContext().getResources();
        String packageName = getContext().getPackageName();
        for ( String file : soundResourceMapping.keySet() ) {
            InputStream raw = resources.openRawResource(resources.getIdentifier(file, "raw", packageName));
            try {
                byte[] buffer = new byte[raw.available()];

                DataInputStream in = new DataInputStream(raw);

                in.readFully(buffer);

                raw.close();
                audioBuffers.put(file, buffer);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Count-in beats use 4/4 and a single COUNTOFF subdivision at full volume.
     */
    private void initCountoffConsts() throws JSONException {
        countOffTimeSig.put("num", 4);
        countOffTimeSig.put("denom", 4);
        countOffTimeSig.put("beat", 1);
        JSONObject countOffSubdiv = new JSONObject();
        countOffSubdiv.put("on", true);
        countOffSubdiv.put("volume", 100);
        countOffSubdivisions.put("COUNTOFF", countOffSubdiv);
    }



    @PluginMethod
    public void startAlarm(PluginCall call) {
        // A fresh pool is built on every start because stopAlarm releases the previous one. Passing
        // null keeps it from resolving this call.
        stopAlarm(null);
        createSoundPool();
        // Loading is asynchronous, so playback starts in the completion listener; a loop count of
        // -1 repeats the sample until the pool is released.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                pool.play(sampleId,1,1,0,-1,1);
            }
        });
        alarmSound = soundPool.load(getContext(), R.raw.alarm, 1);
        call.resolve();
    }

    /**
     * Releasing the pool stops the looping alarm; call is null when this runs from startAlarm.
     */
    @PluginMethod
    public void stopAlarm(PluginCall call) {
        p("stop alarm...");
        if(soundPool != null){
            soundPool.release();
        }
        if(call != null){
            call.resolve();
        }
    }

    @PluginMethod
    public void startMetronome(PluginCall call) throws IOException, URISyntaxException, InterruptedException, JSONException {
        p("start metronome...");
        // Earlier playback is torn down first; the bar must exist before the track starts and the
        // thread that feeds it is launched.
        stopMetronome(null);
        setMetronomeBuffer();
        initAudioTrack(false);
        audioTrack.setVolume(isOn * volume);
        audioTrack.play();
        metThread = new Thread(new MetThread(this, "MET"));
        metThread.setPriority(Thread.MIN_PRIORITY);
        metThread.start();
        call.resolve();
    }

    @PluginMethod
    public void stopMetronome(PluginCall call) {
        if (metThread != null) {
            metThread.interrupt();
            metThread = null;
        }
        // The buffer thread is interrupted and joined before chunkSetBuffers is cleared, so it
        // cannot append beats after the clear.
        if(createChunkBufferThread != null){
            createChunkBufferThread.interrupt();
            try {
                createChunkBufferThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            createChunkBufferThread = null;
        }
        chunkSetBuffers.clear();
        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            // Pausing and flushing first drops queued audio before the track is stopped and
            // released.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
        // Tells the waiting chunk caller that playback ended early.
        if(playRehearsalChunkCall != null) {
            JSObject ret = new JSObject();
            ret.put("interrupt", true);
            playRehearsalChunkCall.resolve(ret);
            playRehearsalChunkCall = null;
        }
        if(call != null){
            call.resolve();
        }
        outputTrack = null;
        chunkPlaying = false;
    }

    @PluginMethod
    public void setTempo(PluginCall call) throws JSONException {
        tempo = call.getInt("tempo");
        p("set tempo: "+ tempo);
        // A playing metronome has its bar rebuilt at once; otherwise the new value is used by the
        // next startMetronome.
        if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            setMetronomeBuffer();
        }
        call.resolve();
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // volume arrives as a percentage, so 50 becomes 0.5; on is expected as 0 or 1.
        int volToSet = call.getInt("volume");
        isOn = call.getInt("on");
        volume = (float) (volToSet / 100.0);
        if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            audioTrack.setVolume(isOn * volume);
        }
        call.resolve();
    }


    @PluginMethod
    public void setTimeSignature(PluginCall call) throws JSONException {
        final JSObject timeSigObj = call.getObject("timeSignature");
        timeSignature.put("num", timeSigObj.getDouble("num"));
        timeSignature.put("denom", timeSigObj.getDouble("denom"));
        timeSignature.put("beat", timeSigObj.getDouble("beat"));
        if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            setMetronomeBuffer();
        }
        call.resolve();
    }


    /**
     * Entries are merged into metBeats, so beats missing from the argument keep earlier values; an
     * entry that is not an integer is printed and skipped.
     */
    @PluginMethod
    public void setBeats(PluginCall call) throws JSONException {
        final JSObject beatsObj = call.getObject("beats");
        Iterator<String> beatKeys = beatsObj.keys();
        while(beatKeys.hasNext()){
            String key = beatKeys.next();
            try {
                int beatActivation = beatsObj.getInt(key);
                metBeats.put(key, beatActivation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            setMetronomeBuffer();
        }
        call.resolve();
    }

    /**
     * Each entry becomes an on flag of 1 or 0 plus a volume, merged into subdivisions the same way
     * setBeats merges beats.
     */
    @PluginMethod
    public void setSubdivisions(PluginCall call) throws JSONException {
        final JSObject subdivisionsObj = call.getObject("subdivisions");
        Iterator<String> keys = subdivisionsObj.keys();
        while(keys.hasNext()){
            String key = keys.next();
            try {
                JSObject obj = subdivisionsObj.getJSObject(key);
                boolean on = obj.getBool("on");
                int volume = obj.getInt("volume");
                Map<String, Integer> subdivObj = new HashMap<String, Integer>();
                subdivObj.put("on", on ? 1: 0);
                subdivObj.put("volume", volume);
                subdivisions.put(key, subdivObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
            setMetronomeBuffer();
        }
        call.resolve();
    }

    /**
     * Count-in settings are read when playRehearsalChunk starts, so changes apply to the next
     * chunk.
     */
    @PluginMethod
    public void setCountIn(PluginCall call) {
        countIn = call.getInt("countIn");
        call.resolve();
    }


    @PluginMethod
    public void setCountInOn(PluginCall call) {
        countInOn = call.getBoolean("countInOn");
        call.resolve();
    }


    @PluginMethod
    public void setLoopOn(PluginCall call) {
        chunkLoopOn = call.getBoolean("loopOn");
        call.resolve();
    }


    /**
     * Read by CreateChunkBufferThread for chunk beats; setMetronomeBuffer passes true instead.
     */
    @PluginMethod
    public void setSubdivisionsOn(PluginCall call) {
        subdivisionsOn = call.getBoolean("subdivisionsOn");
        call.resolve();
    }

    @PluginMethod
    public void setInnerBeatsOn(PluginCall call) {
        innerBeatsOn = call.getBoolean("innerBeatsOn");
        call.resolve();
    }

    /**
     * Applied when chunk beats are built; the metronome bar uses tempo without it.
     */
    @PluginMethod
    public void setTempoModifier(PluginCall call) {
        tempoModifier = call.getDouble("tempoModifier");
        Log.d("tempoModifier:", ""+tempoModifier);
        call.resolve();
    }




    /**
     * Slower tempos get larger stream buffers. At 44100 frames per second with 4-byte stereo
     * frames one second is 176400 bytes, so the steps are 1.5 s, 1 s, 0.5 s, 0.25 s and 0.125 s;
     * tempos above 400 get 0.
     */
    private int getBufferSize(){
        int bufferSize;
        if(tempo <= 40){
            bufferSize = 264600;
        }
        else if (tempo <= 60) {
            bufferSize = 176400;
        }
        else {
            if (tempo <= 120) {
                bufferSize = 88200;
            }
            else if (tempo <= 240) {
                bufferSize = 44100;
            }
            else if (tempo <= 400) {
                bufferSize = 22050;
            }
            else{
                bufferSize = 0;
            }
        }
        return bufferSize;
    }


    /**
     * Creates a stereo 44.1 kHz stream-mode track sized by getBufferSize, through the builder on
     * API 23 and the legacy constructor below it. AudioTrack treats ENCODING_DEFAULT as 16-bit
     * PCM, so one stereo frame is 4 bytes, which is why offsets elsewhere stay on 4-byte
     * boundaries.
     */
    private void initAudioTrack(boolean playingChunk){
        int bufferSize = getBufferSize();
        if(Build.VERSION.SDK_INT >= 23)
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_DEFAULT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(bufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        else{
            audioTrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC, //stream type
                    SAMPLE_RATE, //stream sample rate
                    AudioFormat.CHANNEL_OUT_STEREO, //stream number of channels
                    AudioFormat.ENCODING_DEFAULT,  //stream audio format
                    bufferSize, //buffer size in bytes
                    AudioTrack.MODE_STREAM); //transfer mode
        }
    }







//MATHS


    public int getValidModifiedTempo(double tempo){
        // Scales by tempoModifier, clamps to 10..400 and truncates: 120 with modifier 1.1 gives
        // 132, and 500 with modifier 1 gives 400.
        return (int) Math.max(Math.min(tempo * tempoModifier, 400), 10);
    }





    private int roundToNearestTen(int num){
        // Halves round up: 45 gives 50 and 44 gives 40, matching the 10-step volume resources.
        return  ((int) Math.round(num / 10.0))*10;
    }

    public void insertSubdivisionsToBeat(byte[] outputBuffer, Map<String, Map<String, Integer>> setSubdivisions,
                                         Map<String, Integer> beatSettings, int beat, boolean innerBeatsOn, boolean subdivisionsOn){
        // beatSettings must hold an entry for every beat number passed in.
        int beatActivation = beatSettings.get(""+beat);
        double runningDelay = 0;

        // Entries are visited in table order, each placed at runningDelay, the fraction of the
        // beat already used. runningDelay grows only for entries that pass the test, and nothing
        // is placed once it reaches 1. A count-in set holds only COUNTOFF, so its click lands at 0
        // and its delay of 1.0 shuts out the rest.
        for (String [] mapping : subdivisionBeatDelayMapping) {
            String key = mapping[0];
            Double delay = Double.parseDouble(mapping[1]);
            String soundFile;
            int subdivisionPlaying;
            // ACCENT_QUARTER is always considered; other keys need a setting, plus either
            // subdivisionsOn or being COUNTOFF.
            if ((key == "ACCENT_QUARTER" || (setSubdivisions.containsKey(key) && (subdivisionsOn || key == "COUNTOFF")))
                    && runningDelay <= 0.99999999) {

                if(key == "ACCENT_QUARTER"){
                    // ACCENT and QUARTER_SUBDIVISION settings must both exist; on times volume
                    // gives an effective volume of 0 when a sound is off.
                    int accentVolume = setSubdivisions.get("ACCENT").get("on") * setSubdivisions.get("ACCENT").get("volume");
                    if (beatActivation < 2){
                        accentVolume = 0;
                    }
                    int quarterVolume = setSubdivisions.get("QUARTER_SUBDIVISION").get("on") * setSubdivisions.get("QUARTER_SUBDIVISION").get("volume");
                    // Example: accent 70 and quarter 38 select accentquarternote_70_40.
                    soundFile = fillInSoundFileName(subdivisionFileMapping.get("ACCENT_QUARTER"), roundToNearestTen(accentVolume),
                            roundToNearestTen(quarterVolume));
                    // Activation 2 plays the combined sound and activation 1 plays it only with
                    // innerBeatsOn, provided either volume is above 0.
                    if ((beatActivation == 2 || (beatActivation == 1 && innerBeatsOn)) && (accentVolume > 0 || quarterVolume > 0)){
                        subdivisionPlaying = 1;
                    }
                    else{
                        subdivisionPlaying = 0;
                    }
                }
                else{
                    Map<String, Integer> subdivision = setSubdivisions.get(key);
                    subdivisionPlaying = subdivision.get("on");
                    int volume = subdivision.get("volume");
                    //round volume to nearest 10s
                    volume = roundToNearestTen(volume);
                    soundFile = fillInSoundFileName(subdivisionFileMapping.get(key), volume, null);
                }

                int qnoteSampleCounter = 0;
                if(subdivisionPlaying == 1 && beatActivation > 0){
                    byte[] fileBuffer = audioBuffers.get(soundFile);
                    //SKIP TO the correct time in buffer while keeping it consistant with the max buffer size
                    qnoteSampleCounter = (int) (outputBuffer.length * runningDelay);
                    if(qnoteSampleCounter % 4 != 0){
                        qnoteSampleCounter +=  4 - (qnoteSampleCounter % 4);
                    }
                    if(fileBuffer != null){
                        // Copies the sample bytes after the 44-byte header, leaving off the last
                        // 500 bytes of the file.
                        for (int k = 0; k < fileBuffer.length - WAV_HEADER - 500; k ++ ) {
                            outputBuffer[k + qnoteSampleCounter] = fileBuffer[k + WAV_HEADER];
                        }
                    }
                }
                // runningDelay advances whether or not this entry sounded, so later subdivisions
                // keep their positions.
                runningDelay = runningDelay + delay;
            }
        }
    }



    /**
     * Builds one bar by appending num beat buffers. Example: tempo 120 in 4/4 with beat 1 gives
     * factor 1, so each beat is 44100*60*4/120 = 88200 bytes, half a second, and the bar is 352800
     * bytes; with denom 8 the factor halves and each beat halves too.
     */
    private void setMetronomeBuffer() throws JSONException {
        double tempoModded = tempo / getTimeSigFactor(timeSignature.get("denom"), timeSignature.get("beat"));
        double metRepeats = timeSignature.get("num");
        outputTrack = new byte[0];
        for (int beat = 1; beat <= metRepeats; beat++) {
            int playSampleCount = (int) (SAMPLE_RATE * 60 * 4 / tempoModded);
            byte[] qnoteBuffer = new byte[playSampleCount];
            // innerBeatsOn and subdivisionsOn are forced on for the metronome.
            insertSubdivisionsToBeat(qnoteBuffer, subdivisions, metBeats, beat, true, true);
            int previousBufferSize = outputTrack.length;
            //create new buffer to hold old data + the new beat
            outputTrack = Arrays.copyOf(outputTrack, previousBufferSize + playSampleCount);

            int start = outputTrack.length - playSampleCount;
            // start equals the previous length; rounding it down to a multiple of 4 keeps each
            // beat on a frame boundary.
            if(start % 4 != 0){
                start -= (start % 4);
            }
            //insert a single beat into the output buffer
            System.arraycopy(qnoteBuffer, 0,
                    outputTrack, start,
                    playSampleCount);
        }
    }



    /**
     * Clears old beat buffers, builds new ones on a background thread and returns after a short
     * sleep without waiting for the thread to finish.
     */
    private void createChunkBuffer() throws JSONException, InterruptedException {
        chunkSetBuffers.clear();
        CreateChunkBufferThread chunkThread = new CreateChunkBufferThread(this, chunk);
        createChunkBufferThread = new Thread(chunkThread);
        createChunkBufferThread.start();
        //give the buffer thread time to start
        Thread.sleep(50);
    }

    /**
     * Turns each subdivision's JSON on and volume into the 1 or 0 flag and integer that
     * insertSubdivisionsToBeat reads; a missing field throws JSONException.
     */
    public Map<String, Map<String, Integer>> convertSetSubdivisions(JSONObject setObject) throws JSONException {
        Map<String, Map<String, Integer>> subdivisions = new HashMap<>();
        Iterator<String> subdivisionKeys = setObject.keys();
        while(subdivisionKeys.hasNext()){
            String key = subdivisionKeys.next();
            JSONObject obj = setObject.getJSONObject(key);
            int on = obj.getBoolean("on") ? 1: 0;
            int volume = obj.getInt("volume");
            Map<String, Integer> subdivObj = new HashMap<String, Integer>();
            subdivObj.put("on", on);
            subdivObj.put("volume", volume);
            subdivisions.put(key, subdivObj);
        }
        return subdivisions;
    }



    @PluginMethod
    public void playRehearsalChunk(PluginCall call) throws JSONException, InterruptedException {
        // Tears down any running metronome or chunk first, as startMetronome does.
        stopMetronome(null);
        // The call is not resolved here; stopMetronome resolves it.
        playRehearsalChunkCall = call;
        JSArray setsChunk = call.getArray("chunk");
        flattenChunk(setsChunk);
        // The count-in needs chunk filled because it copies the first set, and building the
        // buffers after it puts the count-in beats first.
        if(countInOn && countIn > 0){
            insertCountIn();
        }
        createChunkBuffer();
        chunkPlaying = true;
        initAudioTrack(true);
        // Chunk playback is fixed at full volume, whatever setVolume stored.
        audioTrack.setVolume(1);
        audioTrack.play();
        metThread = new Thread(new MetThread(this, "CHUNK"));
        metThread.start();
    }

    /**
     * Prepends a set of countIn accented beats in 4/4, using the first set's beat value and tempo;
     * chunk must not be empty.
     */
    private void insertCountIn() throws JSONException {
        JSONObject beatsForCountIn = new JSONObject();
        for(int i =1; i<=countIn; i++){
            beatsForCountIn.put(""+i, 2);
        }
        SetObject firstSet = chunk.get(0);
        double firstSetBeat = firstSet.timeSig.getDouble("beat");
        countOffTimeSig.put("beat", firstSetBeat);
        //modify tempo by time signature
        double firstSetTsigFactor = getTimeSigFactor(countOffTimeSig.getDouble("denom"), countOffTimeSig.getDouble("beat"));
        getValidModifiedTempo(firstSet.tempo / firstSetTsigFactor);
        SetObject countInSet = new SetObject(countIn, firstSet.tempo, countOffTimeSig, beatsForCountIn, countOffSubdivisions);
        chunk.add(0, countInSet);
    }

    /**
     * Every set needs counts, tempo, timeSignature, beatSettings and subdivisions, even when
     * tempos is present. A tempos array expands into one single-count set per entry, so [100, 104,
     * 108] yields three one-beat sets and counts is ignored.
     */
    private void flattenChunk(JSArray setsChunk) throws JSONException {
        chunk = new ArrayList<SetObject>();
        //run through every set in the chunk
        List<JSONObject> setsList = setsChunk.toList();
        for (JSONObject set: setsList) {
            int counts = set.getInt("counts");
            int tempo = set.getInt("tempo");
            JSONObject timeSignature = set.getJSONObject("timeSignature");
            JSONObject beats = set.getJSONObject("beatSettings");
            JSONObject subdivisions = set.getJSONObject("subdivisions");
            if(set.has("tempos")){
                JSONArray tempos = set.getJSONArray("tempos");
                for (int i=0; i<tempos.length(); i++){
                    SetObject setObj = new SetObject(1, tempos.getInt(i), timeSignature, beats, subdivisions);
                    chunk.add(setObj);
                }
            }
            //very basic set where tempo is constant throughout
            else{
                SetObject setObj = new SetObject(counts, tempo, timeSignature, beats, subdivisions);
                chunk.add(setObj);
            }
        }
    }


    /**
     * Dividing a tempo by this factor gives the tempo used in the byte-length formula. Denom 4
     * with beat 1 gives 1; denom 8 with beat 1 gives 0.5, doubling the tempo; denom 2 with beat 1
     * gives 2; any other denom gives 1.
     */
    public double getTimeSigFactor(double denom, double beat) throws JSONException {
        double factor = 1;
        //ex x/2 ts
        if(denom == 2){
            factor = 1 / (beat / 2);
        }
        //ex x/4 ts
        else if (denom == 4) {
            factor = 1 / beat;
        }
        //ex x/8 ts
        else if(denom == 8){
            factor = 1 / (beat * 2);
        }
        else if(denom == 16){
            factor = 1 / (beat * 4);
        }
        return factor;
    }









    //logging is disabled
    public void p(Object message){
    }


}
