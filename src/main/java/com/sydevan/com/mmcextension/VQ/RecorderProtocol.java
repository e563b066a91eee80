/*
 * Implements a byte-framed request/reply protocol over a Bluetooth link that controls a remote
 * audio recorder and downloads its recording into the app cache. Incoming bytes are fed one at a
 * time to HandleBTByte, which runs the MmcBtFrameRx state machine (SOF, function code, length,
 * escaped payload, checksum, EOF) and passes each complete frame to an MmcBtApp handler. Outgoing
 * requests go through sendPacket and MmcBtFrameTx, which escape and checksum the frame and write
 * it to the recorder's connected thread. A download runs as a chain: the record-stop reply
 * requests a transfer start, the transfer-start reply opens the output file and requests packet 0,
 * and each packet reply writes its data and requests the next until an end-of-file status sends a
 * transfer stop. Framing, checksum, timeout and unknown-code errors go through handleError, which
 * resends the last frame up to MAX_RETRIES times before aborting.
 */
package com.sydevan.com.mmcextension.VQ;

import android.content.Context;

import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class RecorderProtocol  {


    // Audio Recording Management constants.
    public static final int MMC_VERSION_MAJOR       = 0;
    public static final int MMC_VERSION_MINOR       = 1;

    /**
     * Status values arrive in byte 0 of a reply payload; the transfer handlers compare that byte
     * against MMC_STS_OK.
     */
    public static final int MMC_STS_OK              = 0;
    public static final int MMC_STS_ERR_GENERAL     = 1;
    public static final int MMC_STS_ERR_BUSY        = 2;

    public static final int MMC_STS_ERR_FILENAME    = 10;
    public static final int MMC_STS_ERR_DURATION    = 11;
    public static final int MMC_STS_ERR_FORMAT      = 12;
    public static final int MMC_STS_ERR_PACKET      = 13;

    public static final int MMC_STS_ERR_NO_RECORD   = 20;
    public static final int MMC_STS_ERR_NO_XFER     = 21;
    public static final int MMC_STS_ERR_NO_PLAY     = 22;

    // Audio Recording Management commands.
    public static final int MMC_FC_REQ_VERSION     = 0x01;
    public static final int MMC_FC_REQ_STATE       = 0x02;
    public static final int MMC_FC_REQ_SLEEP       = 0x03;
    public static final int MMC_FC_ABORT           = 0x04;
    public static final int MMC_FC_END             = 0x05;

    public static final int MMC_FC_REQ_REC_START   = 0x11;
    public static final int MMC_FC_REQ_REC_STOP    = 0x12;
    public static final int MMC_FC_REQ_REC_STATUS  = 0x13;

    public static final int MMC_FC_REQ_XFER_START  = 0x21;
    public static final int MMC_FC_REQ_XFER_PACKET = 0x22;
    public static final int MMC_FC_REQ_XFER_STOP   = 0x23;

    public static final int MMC_FC_REQ_PLAY_START  = 0x31;
    public static final int MMC_FC_REQ_PLAY_STOP   = 0x32;

    // Remote to MMC application replies

    public static final int MMC_FC_REP_VERSION     = 0x81;
    public static final int MMC_FC_REP_STATE       = 0x82;
    public static final int MMC_FC_REP_SLEEP       = 0x83;

    public static final int MMC_FC_REP_REC_START   = 0x91;
    public static final int MMC_FC_REP_REC_STOP    = 0x92;
    public static final int MMC_FC_REP_REC_STATUS  = 0x93;

    public static final int MMC_FC_REP_XFER_START  = 0xA1;
    public static final int MMC_FC_REP_XFER_PACKET = 0xA2;
    public static final int MMC_FC_REP_XFER_STOP   = 0xA3;

    public static final int MMC_FC_REP_PLAY_START  = 0xB1;
    public static final int MMC_FC_REP_PLAY_STOP   = 0xB2;



    // Framing characters and limits

    public static final int MMC_CH_SOF             = 126;  // Start of frame
    public static final int MMC_CH_EOF             = 127;  // End of frame
    public static final int MMC_CH_ESC             = 125;  // Escape char

    /**
     * MMC_FRAME_PAY_TX_MAX sizes m_aucBtTxPay, the copy of the last payload that is kept for
     * retries.
     */
    public static final int MMC_FRAME_PAY_TX_MAX   = 130;  // Max payload Tx
    public static final int MMC_PACKET_TX_MAX      = 128;  // Max Tx Packet payload
    /**
     * Milliseconds allowed from the SOF byte to the end of the frame; it is checked only when a
     * later byte arrives.
     */
    public static final int MMC_FRAME_RX_TIMEOUT   = 5000;  // 5 sec

    // These are the declaration of the Rx State Machine variables

    public static final int MMC_FRAME_PAY_RX_MAX   = 130;  // Max Rx Packet payload

    /**
     * Receive states in the order a frame is parsed; every error and every completed frame returns
     * to MMC_ST_FRAME_HUNT.
     */
    public static final int MMC_ST_FRAME_HUNT      = 0;
    public static final int MMC_ST_FRAME_FC        = 1;
    public static final int MMC_ST_FRAME_LEN       = 2;
    public static final int MMC_ST_FRAME_PAYLOAD   = 3;
    public static final int MMC_ST_FRAME_CS        = 4;
    public static final int MMC_ST_FRAME_END       = 5;

    /**
     * Only MmcBtFrameRx changes this state, one byte per call.
     */
    int     m_ucBtRxState               = MMC_ST_FRAME_HUNT;
    boolean m_fBtRxEscape               ;       // Previous Byte was an Escape
    int     m_ucBtRxFc                  ;       // Current frame Function Codes
    int     m_ucBtRxPayLen              ;       // Length of current payload
    int     m_ucBtRxPayCount            ;       // Bytes already received
    /**
     * Index of the next free byte in m_aucBtTxFrame; it is reset at the start of each frame and
     * gives the count of bytes to write.
     */
    int     m_aucBtTxPos                = 0;
    long    m_ulBtRxTimeout             ;          // Frame hunt timeout
    /**
     * Holds the unescaped payload of the latest frame; the handlers read it after dispatch, and
     * the next frame overwrites it.
     */
    byte[]  m_aucBtRxPay                = new byte[MMC_FRAME_PAY_RX_MAX];
    /**
     * Copy of the last transmitted payload, so that handleError can resend the same frame.
     */
    byte[]  m_aucBtTxPay                = new byte[MMC_FRAME_PAY_TX_MAX];
    /**
     * Stuffed frame as sent on the wire, including SOF, escape bytes and EOF.
     */
    byte[]  m_aucBtTxFrame              = new byte[MMC_FRAME_PAY_RX_MAX * 2 + 5];

    /**
     * Set by MmcBtFrameRxStuff on a framing error and cleared in the same call after handleError
     * runs.
     */
    private boolean rfError = false;
    public  boolean bLogPackets = false;
    private BluetoothRecorder mBluetoothRecorder;

    /**
     * Hex text of the received bytes, filled only while bLogPackets is set and used in the log
     * messages.
     */
    private StringBuilder inPacket = new StringBuilder(MMC_FRAME_PAY_RX_MAX);
    private StringBuilder outPacket = null;
    /**
     * Number of resends since the last good frame; HandleBTByte resets it to 0 on every complete
     * frame.
     */
    private int retries = 0;
    /**
     * Function code and length of the last frame sent, reused by handleError when it resends.
     */
    public int mLastTxFunction = 0;
    public int mLastTxLength = 0;

    public static final int MAX_RETRIES = 3;
    public static final String TAG = RecorderProtocol.class.getSimpleName();



    /**
     * The context is used only to locate the cache directory for downloaded files.
     */
    public RecorderProtocol(BluetoothRecorder btrecorder, Context context){
        mContext = context;
        mBluetoothRecorder = btrecorder;
    }

    /**
     * Returns the received function code and payload as hex only when bLogPackets is set and a
     * complete frame has arrived; otherwise it returns null, even though the frame is still
     * dispatched.
     */
    public String HandleBTByte(byte btbyte){
        int i;
        StringBuilder outframePacket = null;
        addHexPair(getUnsigned(btbyte), inPacket);

// look for a message
        if(MmcBtFrameRx(btbyte)){
            if(bLogPackets) {
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "HandleBTByte", "Frame: " + inPacket.toString());
                // Starts a fresh hex log for the next frame once this one has been logged.
                inPacket = new StringBuilder(MMC_FRAME_PAY_RX_MAX);
                outframePacket = new StringBuilder(MMC_FRAME_PAY_RX_MAX);
                addHexPair(m_ucBtRxFc, outframePacket);
                for (i = 0; i < m_ucBtRxPayCount; i++) {
                    addHexPair(m_aucBtRxPay[i], outframePacket);
                }
            }
            // drop the retry-count every time we receive a good message.
            retries = 0;
            // Handlers read m_aucBtRxPay and m_ucBtRxPayCount directly, so they must run before
            // the next byte is fed in.
            switch( m_ucBtRxFc ) {

                case MMC_FC_REP_VERSION    : MmcBtAppGetVersion();          break;
                case MMC_FC_REP_STATE      : MmcBtAppGetState();            break;
                case MMC_FC_REP_SLEEP      : MmcBtAppSleep();               break;
                // An ABORT arriving from the remote end is handled here; MmcBtAppAbort is the
                // outgoing counterpart.
                case MMC_FC_ABORT          : MmcBtAppReceivedAbort();       break;

                case MMC_FC_REP_REC_START  : MmcBtAppRecordStart();         break;
                case MMC_FC_REP_REC_STOP   : MmcBtAppRecordStop();          break;
                case MMC_FC_REP_REC_STATUS : MmcBtAppRecordStatus();        break;

                case MMC_FC_REP_XFER_START : MmcBtAppXferStart();           break;
                case MMC_FC_REP_XFER_PACKET: MmcBtAppXferPacket();          break;
                case MMC_FC_REP_XFER_STOP  : MmcBtAppXferStop();            break;

                case MMC_FC_REP_PLAY_START : MmcBtAppPlayStart();           break;
                case MMC_FC_REP_PLAY_STOP  : MmcBtAppPlayStop();            break;

                default                     :
                    LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "HandleBTByte", "Frame: Unknown: " + inPacket.toString());
                    // unrecognized function code: retry the last transmission
                    handleError("Frame: Unknown");
                    break;
            }
            if(bLogPackets)
                LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "HandleBTByte", "Function: " + toHexPair(m_ucBtRxFc));
        }
        // return the received frame as hex when packets are logged
        if(outframePacket != null)
            return outframePacket.toString();
        return null;

    }

    private String getInPkt(){
        return (inPacket != null)  ? inPacket.toString() : "";
    }

    private String getOutPkt(){
        return (outPacket != null)  ? outPacket.toString() : "";
    }

    /**
     * Returns true when it resent the last frame and false when it gave up. The count is reset
     * only by a good frame, so with MAX_RETRIES 3 a run of three errors gives three resends and
     * the fourth aborts.
     */
    private boolean handleError(String errMsg){
        if(retries < MAX_RETRIES && mBluetoothRecorder.mConnectedThread != null) {
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "handleError", "retrying last Tx: ");
            MmcBtFrameTx( mLastTxFunction, m_aucBtTxPay, mLastTxLength );
            retries++;
            return true;
        }
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "handleError", "Exceeded retries, aborting");
        // After the retries are used up, the session is aborted, any running download is reported
        // as ended with status 0 and the message, and the output file is closed.
        if(mBluetoothRecorder.mConnectedThread != null)
            MmcBtAppAbort();
        if(mBluetoothRecorder.isDownloading)
            mBluetoothRecorder.updateEndDownload(0, errMsg);
        try {
            if(outputStream != null)
                outputStream.close();
        } catch (IOException e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "handleError", "close exception", e);
        }
        return false;
    }


    /**
     * Expects a value from 0 to 255 and returns two uppercase hex digits, e.g. 0xA2 gives b1=10
     * 'A' and b0=2, which produce "A2".
     */
    private static String toHexPair(int byteval){
        int b0 = byteval & 0x0f;
        int b1 = byteval >> 4;
        String outval = (b1 < 10) ? (""+ b1) : (""+ (char)((byte)(b1-10) + 'A'));
        outval += (b0  < 10) ? (""+ b0) : (""+ (char)((byte)(b0-10) + 'A'));
        return outval;
    }

    /**
     * The int is narrowed to a byte and masked back, so both signed payload bytes (-1) and
     * unsigned codes (0xFF) log as "FF".
     */
    private void addHexPair(int val, StringBuilder sb ){
        if(bLogPackets){
            if(sb != null) {
                String hex = toHexPair(getUnsigned((byte) val));
                sb.append(hex);
            }
        }
    }

    /**
     * Consumes one raw byte and returns true only on the EOF byte that closes a frame whose
     * checksum passed; the frame's code and payload are then in m_ucBtRxFc, m_aucBtRxPay and
     * m_ucBtRxPayCount.
     */
    public boolean MmcBtFrameRx( byte btrxData )
    {
        boolean     fMsgRx      = false;
        boolean     fDone       = false;

        // Check for timeout
        if( (m_ucBtRxState != MMC_ST_FRAME_HUNT) &&
                (System.currentTimeMillis() > m_ulBtRxTimeout) )
        {
            // The byte that reveals the timeout is still run through the switch in the old state,
            // and fDone then forces the state back to hunt.
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRx", "ERR: Timeout:" + getInPkt());
            handleError("Timeout");
            fDone = true;
        }

        switch( m_ucBtRxState )
        {
            case MMC_ST_FRAME_HUNT:
            {
                // Bytes between frames are ignored until an SOF appears, which also starts the
                // receive deadline.
                if( btrxData == MMC_CH_SOF )
                {
                    m_ucBtRxState = MMC_ST_FRAME_FC;
                    m_fBtRxEscape = false;
                    m_ulBtRxTimeout =
                            System.currentTimeMillis() + MMC_FRAME_RX_TIMEOUT;
                }
                break;
            }

            case MMC_ST_FRAME_FC:
            {
                // MmcBtFrameRxStuff returns false for an ESC byte, so the escaped value that
                // follows is the one taken as the function code.
                if( MmcBtFrameRxStuff(btrxData) )
                {
                    m_ucBtRxFc = getUnsigned(btrxData);
                    m_ucBtRxState = MMC_ST_FRAME_LEN;
                }
                break;
            }

            case MMC_ST_FRAME_LEN:
            {
                if( MmcBtFrameRxStuff(btrxData) )
                {
                    // Lengths above MMC_FRAME_PAY_RX_MAX (130) are rejected before any byte is
                    // stored, so the payload buffer can't overflow.
                    if( getUnsigned(btrxData) > MMC_FRAME_PAY_RX_MAX )
                    {
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRx", "ERR: Invalid Frame Len");
                        handleError("Invalid Frame Len");
                        fDone = true;
                    }
                    else
                    {
                        m_ucBtRxPayLen = getUnsigned(btrxData);
                        m_ucBtRxPayCount = 0;
                        // A zero length skips the payload state, e.g. the frame 7E 91 00 6F 7F
                        // goes straight from length to checksum.
                        m_ucBtRxState = (m_ucBtRxPayLen != 0)
                                ? MMC_ST_FRAME_PAYLOAD : MMC_ST_FRAME_CS;
                    }
                }
                break;
            }

            case MMC_ST_FRAME_PAYLOAD:
            {
                if( MmcBtFrameRxStuff(btrxData) )
                {
                    // The stored byte is the unescaped value, because an ESC prefix is consumed
                    // without being stored.
                    m_aucBtRxPay[m_ucBtRxPayCount++] = btrxData;

                    if( m_ucBtRxPayCount == m_ucBtRxPayLen )
                        m_ucBtRxState = MMC_ST_FRAME_CS;
                }
                break;
            }

            case MMC_ST_FRAME_CS:
            {
                if( MmcBtFrameRxStuff(btrxData) )
                {
                    byte   ucChecksum;

                    // The sum of the function code, length, checksum and payload must be 0 mod
                    // 256, e.g. for fc 0x91, length 0 and checksum 0x6F the byte sum is 0x100,
                    // which is 0.
                    ucChecksum = (byte)m_ucBtRxFc;
                    ucChecksum += m_ucBtRxPayLen;
                    ucChecksum += btrxData;
                    for( int i=0; i < m_ucBtRxPayLen; i++ )
                        ucChecksum += m_aucBtRxPay[i];

                    if( ucChecksum == 0 )
                    {
                        m_ucBtRxState = MMC_ST_FRAME_END;
                    }
                    else
                    {
                        LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRx", "ERR: Bad Checksum: " + getInPkt());
                        handleError("Bad Checksum");
                        fDone = true;
                    }
                }
                break;
            }

            case MMC_ST_FRAME_END:
            {
                // After a good checksum the next byte must be the EOF; anything else discards the
                // frame and triggers a resend.
                if( btrxData == MMC_CH_EOF )
                    fMsgRx = true;
                else {
                    handleError("Missing EOF");
                    LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRx", "ERR: Missing EOF: " + getInPkt());
                }
                fDone = true;
                break;
            }

            default:
            {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRx", "ERR: Unknown frame Rx state");
                handleError("Unknown state");
                fDone = true;
                break;
            }
        }


        // Start over hunting for another SOF
        if( fDone == true)
            m_ucBtRxState = MMC_ST_FRAME_HUNT;

        return( fMsgRx );
    }


    /**
     * Returns true when the byte is data for the current field. It returns false for an ESC (whose
     * following byte is then accepted literally), for an unescaped SOF or EOF inside a frame, and
     * for an ESC followed by anything other than ESC, SOF or EOF.
     */
    boolean MmcBtFrameRxStuff( byte btrxByteIn )
    {
        int     byte_in     ;
        boolean fGotByte    = true;
        byte_in = getUnsigned(btrxByteIn);
        if( m_fBtRxEscape == false )
        {
            if( byte_in == MMC_CH_ESC )
            {
                m_fBtRxEscape = true;
                fGotByte = false;
            }
            else if( byte_in == MMC_CH_SOF )
            {
                // An unescaped SOF or EOF inside a frame is a framing error; the byte is dropped
                // and handled below.
                rfError = true;
                fGotByte = false;
            }
            else if( byte_in == MMC_CH_EOF )
            {
                rfError = true;
                fGotByte = false;
            }
        }
        else    // Prior character was the escape character (0x7D)
        {
            // If the character is an Escape, SOF or EOF, accept it,
            // otherwise it is an error
            m_fBtRxEscape = false;

            // Only the three framing characters may follow ESC; any other byte is dropped as a
            // framing error.
            if( !((byte_in == MMC_CH_ESC) ||
                    (byte_in == MMC_CH_SOF) ||
                    (byte_in == MMC_CH_EOF)) )
            {
                rfError = true;
                fGotByte = false;
            }
        }
        // Errors are reported once per byte, and the flag is cleared before handleError so that a
        // resend starts clean.
        if(rfError){
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtFrameRxStuff", "ERR: Framing: " + getInPkt());
            rfError = false;
            handleError("Framing error");
        }
        return( fGotByte );
    }


    /*
     * Transmit general purpose routines.
     */

    public static int getUnsigned(byte val){
        // Masks to 0..255, e.g. (byte)0x91 is -111 and becomes 145.
        return val & 0x000000FF;
    }

    /**
     * A null payload sends a frame with length 0; the length is narrowed to one byte because the
     * frame has a single length byte.
     */
    public void sendPacket(int fnctn, byte[] data )  {
        byte length = (data != null) ? (byte)data.length : 0;
        MmcBtFrameTx( fnctn, data, length);

    }



    /**
     * Builds the whole stuffed frame in m_aucBtTxFrame and writes it in one call; when the
     * connected thread is null the frame is built but not sent. The payload is first copied into
     * m_aucBtTxPay so that handleError can resend it, which also works when Data already is that
     * array.
     */
    public void MmcBtFrameTx( int fc, byte[] Data, int len)
    {
        mLastTxFunction = fc;
        mLastTxLength = len;
        if (len > 0)        // kept for a retry of this frame
            System.arraycopy(Data, 0, m_aucBtTxPay, 0, len);
        byte        ucChecksum  = 0;
        byte        ucLen       = (byte)len;
        byte[]      aucPay = Data;
        m_aucBtTxPos = 0;
        outPacket = new StringBuilder(MMC_FRAME_PAY_RX_MAX);
        MmcBtSerialTx( MMC_CH_SOF );
        ucChecksum += MmcBtFrameTxStuff( fc );
        ucChecksum += MmcBtFrameTxStuff( ucLen );

        int i=0;
        while( len-- > 0 )
            ucChecksum += MmcBtFrameTxStuff( aucPay[i++] );

        // The two's complement of the sum makes the receiver's total come to zero, e.g. a sum of
        // 0x91 gives a checksum of 0x6F.
        ucChecksum = (byte)(~ucChecksum + 1);
        MmcBtFrameTxStuff( ucChecksum );

        MmcBtSerialTx( MMC_CH_EOF );
        if(bLogPackets ) {
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "MmcBtFrameTx", "Sending: " + getOutPkt());
        }
        // Writes only the m_aucBtTxPos bytes used by this frame, not the whole buffer.
        if(mBluetoothRecorder.mConnectedThread != null) {
            mBluetoothRecorder.mConnectedThread.write(m_aucBtTxFrame, 0, m_aucBtTxPos);
        } else{
            mBluetoothRecorder.mConnectedThread = null;
        }


    }



    /**
     * Returns the unescaped value so that the checksum covers the data and not the ESC bytes
     * inserted on the wire.
     */
    int MmcBtFrameTxStuff( int byte_in )
    {
        switch( byte_in )
        {
            case MMC_CH_ESC:
            case MMC_CH_SOF:
            case MMC_CH_EOF:
                MmcBtSerialTx(MMC_CH_ESC);
                break;

            default:
                break;
        }

        MmcBtSerialTx((byte)(byte_in));
        return( byte_in );
    }




    /**
     * Appends one byte to the outgoing frame and to the hex log; a frame longer than
     * m_aucBtTxFrame throws ArrayIndexOutOfBoundsException.
     */
    void MmcBtSerialTx( int frame_byte ){
        m_aucBtTxFrame[m_aucBtTxPos++] = (byte)frame_byte;
        addHexPair(frame_byte, outPacket);
    }




    /*
     *  These are the implementation routines for the MMC protocols
     */
    private void MmcBtAppRecordStart(){
        // Only records the state and reports it; no request is sent in reply.
        mBluetoothRecorder.isRecording = true;
        mBluetoothRecorder.updateStatus("Recording Started");
    }

    /**
     * Payload byte 0 is the file status, and bytes 1 onward are the file name, each byte cast to a
     * char. The name is stored for MmcBtAppXferStart, and the transfer-start request is sent right
     * away with the name as its payload.
     */
    private void MmcBtAppRecordStop(){
        mBluetoothRecorder.isRecording = false;
        String filename = "";
        byte fileStatus = m_aucBtRxPay[0];
        for(int i=1; i< m_ucBtRxPayCount; i++)
            filename += (char)(m_aucBtRxPay[i]);

        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "Request Transfer File",  filename);
        // A name of one character or less is sent as an empty payload.
        byte []data = (filename.length() > 1) ? filename.getBytes(Charset.forName("UTF-8")) : null;
        mFilename = filename;
        mBluetoothRecorder.setFileName(mFilename);
        mBluetoothRecorder.updateStatus("Recording Complete");
        sendPacket(MMC_FC_REQ_XFER_START, data);
    }
    /**
     * Payload byte 0 is the model and byte 1 is the state; both are passed on unchanged as signed
     * bytes.
     */
    private void MmcBtAppRecordStatus(){
        byte ecrModel = m_aucBtRxPay[0];
        byte ecrState = m_aucBtRxPay[1];
        mBluetoothRecorder.gotRecordStatus(ecrModel, ecrState);
    }

    private File mFile;
    private String mFilename;
    /**
     * Subdirectory of the app cache that receives downloads; file names are resolved relative to
     * it.
     */
    private String outDir ="/mmc_audio/";
    private int mFileSize = 0;
    private int mFilePkts = 0;
    /**
     * Number of the next packet to request; it starts at 0 for each transfer.
     */
    private int mXfrPkt = 0;
    private int mXfrPktSize = 0;
    private int mXfrBytes = 0;
    /**
     * Opened by MmcBtAppXferStart, written by MmcBtAppXferPacket, and closed by endFileTransfer or
     * by handleError after the retries run out.
     */
    FileOutputStream outputStream = null;
    private Context mContext;

    /**
     * Opens the output file under the cache directory, then reads the reply, where byte 0 is the
     * status, bytes 1 to 4 are the file size (little-endian) and byte 5 is the packet size. Only
     * an OK status starts the packet requests.
     */
    private void MmcBtAppXferStart(){
        String baseName = mContext.getApplicationContext().getCacheDir().toString() + outDir;
        String fullName = baseName + mFilename;
        File f = new File(fullName);
        // Rejects a name that resolves outside the download directory, e.g. "../x", by ending the
        // transfer with status 2.
        if(!isInsideDir(f, new File(baseName))){
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtAppXferStart ", "Invalid file name: " + mFilename);
            endFileTransfer(2, "Invalid file name");
            return;
        }
        File dirs = f.getParentFile();

        // If the directory can't be created, the method only logs and returns, so no transfer-stop
        // request is sent.
        if(!dirs.exists()){
            if(!dirs.mkdirs()){
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtAppXferStart ", "Directory could not be created!");
                return;
            }
        }

        try {
            outputStream = new FileOutputStream(fullName);
        } catch (IOException e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "Start Transfer File Size " + mFileSize, "File could not be created!" , e);
            endFileTransfer(2, "File could not be created!");
            return;
        }

        mBluetoothRecorder.updateStartDownload(mFilename);

        // Get the file size, stats, etc in preparation to send.
        int status = getUnsigned(m_aucBtRxPay[0]);
        // Little-endian assembly, e.g. the bytes 10 27 00 00 give 0x2710 = 10000.
        mFileSize = getUnsigned(m_aucBtRxPay[1]);
        mFileSize += getUnsigned(m_aucBtRxPay[2]) << 8;
        mFileSize += getUnsigned(m_aucBtRxPay[3]) << 16;
        mFileSize += getUnsigned(m_aucBtRxPay[4]) << 24;
        mXfrPktSize = getUnsigned(m_aucBtRxPay[5]);
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "Start Transfer File Size " + mFileSize,  "");
        if(status == MMC_STS_OK) {
            // Integer division, so with 10000 bytes and 128-byte packets the count is 78 and a
            // final partial packet isn't counted.
            mFilePkts = mFileSize/mXfrPktSize;
            mXfrPkt = 0;
            requestXfrPacket(mXfrPkt++);
        }
        else
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "Transfer Started with bad status: "+ status, "");
    }

    /**
     * Compares canonical paths, so "..", "." and links are resolved first. The appended separator
     * keeps a sibling such as "/mmc_audio_x" from matching "/mmc_audio", and the directory itself
     * doesn't count as inside it. Any IOException counts as outside.
     */
    private static boolean isInsideDir(File file, File dir){
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The packet number is sent low byte first, e.g. 300 is sent as 2C 01.
     */
    private void requestXfrPacket( int pkt ){
        byte []data = new byte[2];
        data[1] = (byte)(pkt >> 8);
        data[0] = (byte)(pkt & 0x00ff);
        sendPacket( MMC_FC_REQ_XFER_PACKET, data );
    }

    /**
     * Sends the transfer-stop request before closing the file; the reply to it is handled by
     * MmcBtAppXferStop, which disconnects.
     */
    private void endFileTransfer(int status, String errMessage){
        sendPacket( MMC_FC_REQ_XFER_STOP, null);
        mBluetoothRecorder.updateEndDownload(status, errMessage);
        try {
            if(outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        } catch (IOException e) {
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtAppXferStop", "flush/close exception", e);
        }
    }

    /**
     * Byte 0 is the status, byte 1 is the data length and the data starts at byte 2. Each good
     * packet is appended to the file, and the next packet number is requested before progress is
     * reported, so the value reported is the number of packets requested so far.
     */
    private void MmcBtAppXferPacket(){
        int status = getUnsigned(m_aucBtRxPay[0]);
        if(status == MMC_STS_OK) {
            int size = getUnsigned(m_aucBtRxPay[1]);
            try {
                outputStream.write(m_aucBtRxPay, 2, size);
                mXfrBytes += size;
                requestXfrPacket(mXfrPkt++);
                mBluetoothRecorder.updateBluetoothDownload(mXfrPkt, mFilePkts);
            } catch (IOException e) {
                LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtAppXferPacket", "write exception", e);
                endFileTransfer(2, "File could not be written!");
            }
        }
        else if(status == 1){
            LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "MmcBtAppXferPacket", "end of file");
            endFileTransfer(status, "");
        }
        else{
            LoggerUtil.logToFile(LoggerUtil.Level.ERROR, TAG, "MmcBtAppXferPacket", "bad status " + status);
            endFileTransfer(status, "bad status " + status);
        }
    }

    /**
     * The transfer-stop reply completes the download chain, and the connection is closed here.
     */
    private void MmcBtAppXferStop(){
        mBluetoothRecorder.disconnect();
        LoggerUtil.logToFile(LoggerUtil.Level.DEBUG, TAG, "MmcBtAppXferStop", "Bluetooth session complete");
    }

    /**
     * These replies are accepted and take no action.
     */
    private void MmcBtAppPlayStart(){
    }

    private void MmcBtAppPlayStop(){
    }

    private void MmcBtAppSleep(){
    }

    private void MmcBtAppGetState(){
    }

    private void MmcBtAppGetVersion(){
    }


    /**
     * Disconnects before reporting the status, without sending any reply.
     */
    private void MmcBtAppReceivedAbort(){
        mBluetoothRecorder.disconnect();
        mBluetoothRecorder.updateStatus("Bluetooth Device Aborted");
    }

    /**
     * Sending ABORT through sendPacket also replaces the saved last frame, so a later retry would
     * resend the ABORT.
     */
    private void MmcBtAppAbort(){
        sendPacket(MMC_FC_ABORT, null);
        mBluetoothRecorder.disconnect();
    }



}
