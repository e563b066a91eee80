/*
 * Base recorder whose connection, device, check and level methods are no-op defaults returning
 * fixed values, while it implements call-audio handling. startRecording broadcasts a start intent
 * at once, and on a background thread it raises the voice-call volume and later mutes the
 * microphone. stopRecording and callEnded unmute the microphone, and updateStatus broadcasts
 * status text. shouldRecord is shared with that background thread: callEnded clears it before
 * unmuting, so the delayed mute is skipped if it has not run yet.
 */
package com.sydevan.com.mmcextension.VQ;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;

abstract public class VoiceRecorder {


	protected int mSampleRate = 0;
	protected int mEncode = 3;
	protected int mAudioFormat = 2;
	protected int mAudioSource = 6;
	protected int mAudioLevel = 20;
	protected int mRecordTimeout = 50;
	/**
	 * Read by the thread started in startRecording to decide whether to mute; callEnded clears it.
	 */
	public boolean shouldRecord = false;

   	protected Context context;
	protected String mFileName;

    public VoiceRecorder(Context context){
        this.context=context;
    }




	/**
	 * Default that reports a connection and a finished download without checking anything.
	 */
	public boolean isConnected(){
		return true;
	}
	public boolean waitForDownload(){
		return true;
	}
	public void runVQCheck(){
	}
	public void testVQDevice(){

	}

	public void playVQUplink(){

	}
	public void  disconnect(){
	}

	public BluetoothDevice getDevice(String name){
		return null;
	}
    public String connect(final Handler handler){
        return null;
    }

	public int getAudioLevel(){
		return 0;
	}
    /*
     * Inheriting Classes should override this method
     */
    public void startRecording(int sampleRate){
	        	 // The volume is set after 200 ms and the mute after a further 8000 ms; an
	        	 // interrupt during either wait ends the thread quietly.
	        	 new Thread()
             	 {
             	     public void run() 
             	     {
             		   try 
             		   {
             			   sleep(200);
             			   AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
             			   // mAudioLevel is a percentage of the maximum with integer division,
             			   // e.g. a maximum of 7 at level 20 gives 7*20/100 = 1.
             			   audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * mAudioLevel / 100 , 0);    	               			   
             			   sleep(8000);
             			   if (shouldRecord)	// a call that has ended already unmuted it
             			       audioManager.setMicrophoneMute(true);
             		   }
             		   catch (InterruptedException e)
             		   {
	             		   
             		   }                 		   
             	     }
             	 }.start();
             	 // Sent right away, without waiting for the background thread.
             	 Intent bluetoothIntent = new Intent("com.sydevan.app.MMC.Activities.Livestatus.ACTION_START_RECORDING");            		
             	 context.sendBroadcast(bluetoothIntent);            	
    }
   
    public void stopRecording(){
    		    		
    		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    		// Unmutes whether or not the delayed mute has already run.
    		audioManager.setMicrophoneMute(false);
    }
    
    public void updateStatus(String sStatus)
	{
		Intent bluetoothIntent = new Intent("com.sydevan.app.MMC.Activities.Livestatus.ACTION_BLUETOOTH_STATUS");
		bluetoothIntent.putExtra("EXTRA_BT_STATUS", sStatus);
		context.sendBroadcast(bluetoothIntent);		
	}


    public void setSampleRate(int sampleRate){
        this.mSampleRate=sampleRate;
    }

    public void setAudioEncoder(int encode){
        this.mEncode=encode;
    }
    public void setAudioFormat(int fmt){
        this.mAudioFormat=fmt;
    }

    public void setAudioSource(int audioSrc){
        this.mAudioSource=audioSrc;
    }
    public void setAudioLevel(int pctLevel){ this.mAudioLevel = pctLevel;}

    public void setTimeout(int sTimout){ this.mRecordTimeout = sTimout;}

    /**
     * shouldRecord is cleared first so that a mute still pending in startRecording's thread is
     * skipped.
     */
    public void callEnded() {
	    shouldRecord = false;
        stopRecording();
    }
    
    public void setFileName(String fName){
    	this.mFileName=fName;
    }
    
    public String getFileName(){
    	return this.mFileName;
    }
    
    private void sendMuteKey(){
    	    	 Intent keyDown = new Intent("android.intent.action.MEDIA_BUTTON");
    	      	 keyDown.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MUTE));
    	         
    	         Intent keyUp = new Intent("android.intent.action.MEDIA_BUTTON");
    	         keyUp.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MUTE));
    }
    
            	 
}
