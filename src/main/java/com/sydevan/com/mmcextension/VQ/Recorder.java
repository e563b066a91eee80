/*
 * Records microphone audio with Android's MediaRecorder into a fixed-name file under the app cache
 * directory, using the source, format, encoder and sample-rate settings inherited from
 * VoiceRecorder. startRecording builds and starts the recorder and then calls the base
 * implementation. stopRecording and onCallEnded tear the recorder down before the base stop.
 * getAudioLevel reports the recorder's peak amplitude as a percentage. The isRecording flag is set
 * only after start() succeeds, and it gates stopping.
 */
package com.sydevan.com.mmcextension.VQ;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.io.File;

public class Recorder extends VoiceRecorder {
    private Context mContext = null;

    public static final int SAMPLE_44100 = 0;
    public static final int SAMPLE_16000 = 1;
    public static final int SAMPLE_8000 = 2;

    private final String TAG = Recorder.class.getSimpleName();
    private static Recorder mInstance;

    private final int sampleRateInHz = 8000;
    private final int channels = 1;
    private String outDir = "/mmc_audio/";
    private boolean isRecording = false;

    private MediaRecorder recorder = null;
    public boolean shouldRecord = false;

    public Recorder(Context context) {
        super(context);
        mContext = this.context;
    }

    @Override
    public void startRecording(int sampleRate) {
        recorder = new MediaRecorder();
        int newSampleRate = 44100;

        // Maps the inherited mSampleRate constant to Hz, not the sampleRate parameter;
        // SAMPLE_44100 or any unlisted value keeps 44100.
        switch (mSampleRate) {
            case SAMPLE_8000:
                newSampleRate = 8000;
                break;
            case SAMPLE_16000:
                newSampleRate = 16000;
                break;
        }

        recorder.setAudioSource(mAudioSource);
        recorder.setOutputFormat(mAudioFormat);
        recorder.setAudioEncoder(mEncode);

        recorder.setAudioSamplingRate(newSampleRate);
        recorder.setAudioChannels(channels);
        // A bit rate is set only for AAC (48000) and AMR_WB (16000); other encoders keep the
        // recorder's default.
        if(mEncode == MediaRecorder.AudioEncoder.AAC){
            recorder.setAudioEncodingBitRate(48000);
        }else if(mEncode == MediaRecorder.AudioEncoder.AMR_WB){
            recorder.setAudioEncodingBitRate(16000);
        }

        String extension = ".m4a";
        switch (mAudioFormat) {
            case MediaRecorder.OutputFormat.AMR_NB:
                extension = ".amr";
                break;
            case MediaRecorder.OutputFormat.AMR_WB:
                extension = ".amr";
                break;
            case MediaRecorder.OutputFormat.THREE_GPP:
                extension = ".3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                extension = ".m4a";
        }

        // The name is always "audio" plus the extension, so each recording replaces the last one;
        // MPEG_4, for example, gives <cache>/mmc_audio/audio.m4a.
        mFileName = "audio" + extension;
        String saveDir = mContext.getApplicationContext().getCacheDir().toString() + outDir;
        String location = saveDir + mFileName;

        File parent = new File(location).getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                throw new Error("Directory could not be created!");
            }
        }

        // When KEY_SETTINGS_VQ_BEAST is true, nothing is written to a file, but
        // super.startRecording still runs below.
        boolean isOn = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("KEY_SETTINGS_VQ_BEAST", false);

        if (isOn)
        {
            recorder.release();
            recorder = null;
        } else {
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "recorder.start()", "record to " + location);
            recorder.setOutputFile(location);

            final SharedPreferences p = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            // commit() writes synchronously, so the stored name is in place before recording
            // begins.
            p.edit().putString("KEY_VOICETEST_FILENAME", mFileName).commit();
            try {

                recorder.prepare();

                // Blocks the calling thread for one second between prepare and start.
                Thread.sleep(1000);

                recorder.start();
                isRecording = true;

            } catch (Exception e) {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "recorder.start()", "exception", e);
                // On failure isRecording stays false, so stopRecording will skip the stop/release
                // block.
                recorder.release();
                recorder = null;
            }
        }

        super.startRecording(sampleRate);
    }


    public void onCallEnded() {
        // Clears shouldRecord before stopping, so the flag is already false while the teardown
        // runs.
        shouldRecord = false;
        stopRecording();
    }

    @Override
    public void stopRecording() {
        // stop() throws RuntimeException when no valid audio was captured; the recorder is
        // released all the same.
        if (isRecording && recorder != null) {
            try{
                recorder.stop();
                recorder.reset();
            } catch (RuntimeException re) {}
            recorder.release();
            recorder = null;
        }
        super.stopRecording();      // unmutes the microphone
    }

    @Override
    public int getAudioLevel() {
        if (recorder == null) return 0;

        // The peak since the last call is scaled to 0–100, multiplying first to keep integer
        // precision; a peak of 16384 gives 1638400 / 32767 = 50.
        return recorder.getMaxAmplitude() * 100 / 32767;
    }

}
