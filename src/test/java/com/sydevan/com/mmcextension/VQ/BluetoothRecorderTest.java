/*
 * Tests the Bluetooth recorder's framed download protocol, with the test acting as the device on a
 * shadow RFCOMM socket. setUp bonds a device named MMC Recorder and connects the recorder.
 * playDevice then reads each request frame from the socket's output sink and writes the reply into
 * its input feeder until the app sends a transfer stop or an abort. frame and readFrame build and
 * parse the wire format: a start byte, then the escaped function code, length, payload and
 * checksum, then an end byte.
 */
package com.sydevan.com.mmcextension.VQ;

import static com.sydevan.app.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.sydevan.app.corelib.MainServiceTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Bluetooth recorder's protocol (job 7), with the test playing the device on the socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRecorderTest {

    /**
     * Framing bytes: any body byte equal to one of them is sent after an ESC, unchanged.
     */
    private static final int SOF = 0x7E, EOF = 0x7F, ESC = 0x7D;
    private Application app;
    private BluetoothRecorder recorder;
    private BluetoothSocket socket;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        MainServiceTest.startFromScreen();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("MMC Recorder");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        recorder = VQManager.getInstance().getBluetoothRecorder();
        // The recorder looks the device up by the name set on the bonded device before it
        // connects.
        recorder.getDevice("MMC Recorder");
        assertEquals("Connected", recorder.connect(null));
    }

    /** One frame as the device sends it: escaped, with a checksum that sums to 0 (unless spoilt). */
    static byte[] frame(int fc, byte[] payload, boolean badChecksum) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(SOF);
        // The checksum is the negated sum of the signed body bytes, so all bytes sum to 0 modulo
        // 256: fc 0x81 with payload {2} gives body 81 01 02, signed sum -124, checksum 0x7C, and
        // 0x81+0x01+0x02+0x7C = 0x100; a spoilt checksum is one higher.
        int sum = 0;
        byte[] body = new byte[payload.length + 2];
        body[0] = (byte) fc;
        body[1] = (byte) payload.length;
        System.arraycopy(payload, 0, body, 2, payload.length);
        for (byte b : body)
            sum += b;
        byte[] all = new byte[body.length + 1];
        System.arraycopy(body, 0, all, 0, body.length);
        all[body.length] = (byte) (-sum + (badChecksum ? 1 : 0));
        for (byte b : all) {
            int u = b & 0xff;
            if (u == SOF || u == EOF || u == ESC)
                out.write(ESC);
            out.write(u);
        }
        out.write(EOF);
        return out.toByteArray();
    }

    /** Reads the app's next frame: function code, then payload. */
    static int[] readFrame(InputStream in) throws IOException {
        while (in.read() != SOF) {
        }
        List<Integer> bytes = new ArrayList<Integer>();
        for (int b; (b = in.read()) != EOF; )
            bytes.add(b == ESC ? in.read() : b);
        // The second byte is the payload length and the checksum after the payload is not checked:
        // fc 0x05, length 2, payload a b, then checksum gives {0x05, a, b}.
        int[] fcAndPayload = new int[bytes.get(1) + 1];
        fcAndPayload[0] = bytes.get(0);
        for (int i = 0; i < bytes.get(1); i++)
            fcAndPayload[i + 1] = bytes.get(2 + i);
        return fcAndPayload;
    }

    /** The packet numbers that the app asked for, in order. */
    private final List<Integer> packetsAsked = new ArrayList<Integer>();

    /**
     * Plays the device: answers the stop request with a recording named rec1.wav of this content,
     * in packets of 16 bytes; its first badAnswers answers to packet badPacket have a bad checksum.
     * Returns the function codes the app sent.
     */
    private List<Integer> playDevice(byte[] content, int badPacket, int badAnswers) throws Exception {
        // The sink holds what the app wrote to the socket, and the feeder supplies what the app
        // reads.
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        List<Integer> sent = new ArrayList<Integer>();
        // Stopping the recording sends the first request the loop answers.
        recorder.stopRecording();
        while (true) {
            int[] request = readFrame(fromApp);
            sent.add(request[0]);
            byte[] reply;
            // A reply's function code is the request's code with the high bit set.
            int fc = request[0] | 0x80;
            switch (request[0]) {
                case RecorderProtocol.MMC_FC_REQ_REC_STOP:
                    reply = ("\0rec1.wav").getBytes("UTF-8");
                    break;
                case RecorderProtocol.MMC_FC_REQ_XFER_START:
                    // Status 0, then the content length low byte first, with the packet size 16 as
                    // the last byte.
                    reply = new byte[]{0, (byte) content.length, (byte) (content.length >> 8), 0, 0, 16};
                    break;
                case RecorderProtocol.MMC_FC_REQ_XFER_PACKET:
                    packetsAsked.add(request[1] | request[2] << 8);
                    // For 40 bytes, packet 2 starts at 32 and carries 8, and packet 3 starts at 48
                    // and carries none, with status 1, which ends the download; Math.min keeps the
                    // copy's start inside the array past the end.
                    int start = (request[1] | request[2] << 8) * 16;
                    int size = Math.max(0, Math.min(16, content.length - start));
                    reply = new byte[size + 2];
                    reply[0] = (byte) (size == 0 ? 1 : 0);
                    reply[1] = (byte) size;
                    System.arraycopy(content, Math.min(start, content.length), reply, 2, size);
                    break;
                default:  // transfer stop or abort: the session ends
                    toApp.write(frame(fc, new byte[0], false));
                    toApp.flush();
                    return sent;
            }
            // Only packet answers whose number equals badPacket are spoilt, and badAnswers counts
            // down only for those, so badAnswers 1 spoils exactly one answer.
            toApp.write(frame(fc, reply, request[0] == RecorderProtocol.MMC_FC_REQ_XFER_PACKET
                    && packetsAsked.get(packetsAsked.size() - 1) == badPacket && badAnswers-- > 0));
            toApp.flush();
        }
    }

    @Test
    public void framedFileTransferLandsInTheAudioFolder() throws Exception {
        byte[] content = new byte[40];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) (0x70 + i % 16);    // holds the frame characters 7D, 7E, 7F
        // The 40 bytes make packets 0 to 2 plus an empty packet 3 that ends the transfer; packet
        // 1's first answer is spoilt, so it is asked for twice.
        List<Integer> sent = playDevice(content, 1, 1);
        assertEquals(RecorderProtocol.MMC_FC_REQ_XFER_STOP, (int) sent.get(sent.size() - 1));
        assertEquals("four packets, the bad one asked again", Arrays.asList(0, 1, 1, 2, 3), packetsAsked);
        assertTrue(recorder.waitForDownload());
        Intent end = waitFor(VQManager.ACTION_BLUETOOTH_ENDDOWNLOAD, 5);
        assertEquals(1, end.getIntExtra(VQManager.KEY_EXTRA_BT_DOWNLOADED, 0));
        assertArrayEquals(content, Files.readAllBytes(new File(app.getCacheDir(), "mmc_audio/rec1.wav").toPath()));
    }

    @Test
    public void badChecksumsAreRetriedThenAborted() throws Exception {
        // Packet 0 is answered badly 99 times, more than the retries allow, so the app asks for it
        // 1 + MAX_RETRIES times, then aborts and disconnects.
        List<Integer> sent = playDevice(new byte[40], 0, 99);
        assertEquals(RecorderProtocol.MMC_FC_ABORT, (int) sent.get(sent.size() - 1));
        assertEquals(1 + RecorderProtocol.MAX_RETRIES, Collections.frequency(sent, RecorderProtocol.MMC_FC_REQ_XFER_PACKET));
        assertFalse(recorder.waitForDownload());
        assertEquals("Bad Checksum", waitFor(VQManager.ACTION_BLUETOOTH_ENDDOWNLOAD, 5)
                .getStringExtra(VQManager.KEY_EXTRA_BT_DOWNLOAD_ERROR));
        assertFalse(recorder.isConnected());
    }

    @Test
    public void aFileThatCannotBeOpenedEndsTheTransfer() throws Exception {
        new File(app.getCacheDir(), "mmc_audio/rec1.wav").mkdirs();    // a folder stands in its way
        // badPacket -1 matches no packet, so no checksum is spoilt.
        List<Integer> sent = playDevice(new byte[40], -1, 0);
        assertEquals(RecorderProtocol.MMC_FC_REQ_XFER_STOP, (int) sent.get(sent.size() - 1));
        assertEquals("File could not be created!", waitFor(VQManager.ACTION_BLUETOOTH_ENDDOWNLOAD, 5)
                .getStringExtra(VQManager.KEY_EXTRA_BT_DOWNLOAD_ERROR));
        // The pause gives the app time to send a packet request if it were going to; an empty sink
        // means it sent none after the transfer stop.
        Thread.sleep(200);
        assertEquals("no packet asked for", 0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void aTransferRefusedWithoutAPacketSizeLeavesTheSessionListening() throws Exception {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        recorder.stopRecording();
        readFrame(fromApp);
        // The stop reply is written by hand here so the transfer start can be refused, which
        // playDevice cannot do.
        toApp.write(frame(RecorderProtocol.MMC_FC_REP_REC_STOP, "\0rec1.wav".getBytes("UTF-8"), false));
        toApp.flush();
        assertEquals(RecorderProtocol.MMC_FC_REQ_XFER_START, readFrame(fromApp)[0]);
        // The refusal carries status MMC_STS_ERR_NO_XFER and packet size 0; the recorder must keep
        // reading, since the abort that follows is what disconnects it.
        toApp.write(frame(RecorderProtocol.MMC_FC_REP_XFER_START, new byte[]{RecorderProtocol.MMC_STS_ERR_NO_XFER, 0, 0, 0, 0, 0}, false));
        toApp.write(frame(RecorderProtocol.MMC_FC_ABORT, new byte[0], false));     // the device gives up
        toApp.flush();
        com.sydevan.app.Host.idleUntil(() -> !recorder.isConnected(), 5);
    }
}
