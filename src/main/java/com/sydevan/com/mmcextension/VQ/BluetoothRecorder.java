/*
 * connect opens the RFCOMM socket and starts a ConnectedThread that feeds every received byte to
 * RecorderProtocol. Requests go out through protocol.sendPacket. gotRecordStatus and the
 * update*Download methods turn device events into broadcasts. A recording's transfer is
 * synchronised by a latch: startRecording resets it, updateEndDownload opens it, and
 * waitForDownload blocks on it.
 */
package com.sydevan.com.mmcextension.VQ;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth call recorder: a paired device, reached over an RFCOMM socket, that records the
 * call and hands the recording over by RecorderProtocol. Status and download progress go out as
 * the broadcasts VQManager names.
 */
public class BluetoothRecorder extends VoiceRecorder {

	private static final String TAG = BluetoothRecorder.class.getSimpleName();
	/** Serial port profile. */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * After this many seconds without updateEndDownload, waitForDownload gives up and returns
	 * false.
	 */
	private static final int DOWNLOAD_TIMEOUT_S = 120;

	/**
	 * isConnected only checks whether this is set. It is set after a successful connect and
	 * cleared by disconnect, but not when the read loop ends.
	 */
	public ConnectedThread mConnectedThread;
	/**
	 * Set by updateStartDownload and cleared by updateEndDownload.
	 */
	public boolean isDownloading = false;
	public boolean isRecording = false;

	private final RecorderProtocol protocol;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	/**
	 * Replaced at each startRecording. A latch that has already opened would let every later wait
	 * return at once.
	 */
	private CountDownLatch downloadDone = new CountDownLatch(1);
	/**
	 * waitForDownload needs both this flag and the opened latch.
	 */
	private boolean downloaded = false;

	public BluetoothRecorder(Context context) {
		super(context);
		protocol = new RecorderProtocol(this, context);
	}

	/** The paired device of this name, or null. */
	@Override
	public BluetoothDevice getDevice(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Cleared first so a failed lookup does not keep a device from an earlier call. If several
		// paired devices share the name, the last one listed wins.
		device = null;
		if (adapter != null)
			for (BluetoothDevice paired : adapter.getBondedDevices())
				if (paired.getName() != null && paired.getName().equals(name))
					device = paired;
		return device;
	}

	@Override
	public String connect(final Handler handler) {
		// getDevice must have found a device first. Otherwise the failure is broadcast and also
		// returned as text.
		if (device == null) {
			connectError("no paired recorder");
			return "error: no paired recorder";
		}
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			// Created only after socket.connect succeeds. Its constructor's stream calls can also
			// throw, which lands in the same catch.
			mConnectedThread = new ConnectedThread(socket);
			mConnectedThread.start();
			updateStatus("Connected");
			return "Connected";
		} catch (IOException e) {
			connectError(e.toString());
			return "error " + e;
		}
	}

	private void connectError(String error) {
		Intent intent = new Intent(VQManager.ACTION_VQ_CONNECT_ERROR);
		intent.putExtra(VQManager.KEY_EXTRA_VQ_CONNECT_ERROR, error);
		context.sendBroadcast(intent);
	}

	@Override
	public boolean isConnected() {
		return mConnectedThread != null;
	}

	@Override
	public void disconnect() {
		// Takes and clears the field before closing, so a second disconnect finds null and sends
		// no second Disconnected status.
		ConnectedThread thread = mConnectedThread;
		mConnectedThread = null;
		if (thread != null) {
			thread.cancel();
			updateStatus("Disconnected");
		}
	}

	@Override
	public void startRecording(int sampleRate) {
		// Resets the latch and flag before asking the device to start. The wait for this recording
		// then starts closed and not downloaded.
		downloadDone = new CountDownLatch(1);
		downloaded = false;
		protocol.sendPacket(RecorderProtocol.MMC_FC_REQ_REC_START, null);
		super.startRecording(sampleRate);
	}

	@Override
	public void stopRecording() {
		// Stops locally first. The device is only told to stop while a ConnectedThread exists.
		super.stopRecording();
		if (isConnected())
			protocol.sendPacket(RecorderProtocol.MMC_FC_REQ_REC_STOP, null);
	}

	/** Asks the device for its recording state. */
	@Override
	public void runVQCheck() {
		protocol.sendPacket(RecorderProtocol.MMC_FC_REQ_REC_STATUS, null);
	}

	/** Has the device play the uplink audio into the call. */
	@Override
	public void playVQUplink() {
		protocol.sendPacket(RecorderProtocol.MMC_FC_REQ_PLAY_START, null);
	}

	/** Waits for the recording's transfer to end; true when the whole file arrived. */
	@Override
	public boolean waitForDownload() {
		try {
			// True only if the latch opens within the timeout and the end status was 1. An end
			// with status 0 opens the latch but returns false, and so does no end within 120 s.
			return downloadDone.await(DOWNLOAD_TIMEOUT_S, TimeUnit.SECONDS) && downloaded;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public void gotRecordStatus(byte model, byte state) {
		updateStatus("Recorder " + model + ", state " + state);
	}

	public void updateStartDownload(String fileName) {
		isDownloading = true;
		Intent intent = new Intent(VQManager.ACTION_BLUETOOTH_STARTDOWNLOAD);
		intent.putExtra(VQManager.KEY_EXTRA_BT_FILENAME, fileName);
		context.sendBroadcast(intent);
	}

	public void updateBluetoothDownload(int packet, int total) {
		Intent intent = new Intent(VQManager.ACTION_BLUETOOTH_DOWNLOAD);
		intent.putExtra(VQManager.KEY_EXTRA_BLUETOOTH_PACKET, packet);
		intent.putExtra(VQManager.KEY_EXTRA_BLUETOOTH_TOTAL, total);
		context.sendBroadcast(intent);
	}

	/** The transfer ended: status 1 when the file is complete, else the error. */
	public void updateEndDownload(int status, String error) {
		isDownloading = false;
		// Written before countDown, so the thread released from the await reads this value.
		downloaded = status == 1;
		Intent intent = new Intent(VQManager.ACTION_BLUETOOTH_ENDDOWNLOAD);
		intent.putExtra(VQManager.KEY_EXTRA_BT_DOWNLOADED, status);
		intent.putExtra(VQManager.KEY_EXTRA_BT_DOWNLOAD_ERROR, error);
		intent.putExtra(VQManager.KEY_EXTRA_BT_DOWNLOAD_FILE, getFileName());
		context.sendBroadcast(intent);
		downloadDone.countDown();
	}

	/** Reads the device's bytes into the protocol and writes its frames to the device. */
	public class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private InputStream in;
		private OutputStream out;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			this.socket = socket;
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				// Reads one byte at a time until end of stream (-1) or a socket error, and hands
				// each byte to the protocol's parser. Closing the socket in cancel ends the loop
				// through the exception.
				for (int b; (b = in.read()) >= 0; )
					protocol.HandleBTByte((byte) b);
			} catch (IOException e) {
				LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "ConnectedThread", "connection closed: " + e);
			}
		}

		/**
		 * Write errors are logged and swallowed, so the caller never sees the failure.
		 */
		public void write(byte[] buffer, int offset, int count) {
			try {
				out.write(buffer, offset, count);
				out.flush();
			} catch (IOException e) {
				LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "write", "exception", e);
			}
		}

		void cancel() {
			try {
				socket.close();
			} catch (IOException e) {
				LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "cancel", "exception", e);
			}
		}
	}
}
