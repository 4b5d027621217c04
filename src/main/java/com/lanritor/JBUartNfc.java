/*
 * Wraps the CardReaderDevice singleton for a UART NFC reader. initUartNfc and deInitUartNfc set it
 * up and release it, and the M1 and CPU card methods pass their arguments straight through.
 * startReadCardNum runs a ReadThread that polls readCardNo back to back and reports each non-empty
 * number, uppercased, to the OnUartNfcCallback.
 */
package com.lanritor;

import android.text.TextUtils;
import android.util.Log;

import com.galvefen.nfc.uartnfc.CardReaderDevice;

public class JBUartNfc {
    private static final String TAG = "JBUartNfc";
    private ReadThread uartNfcReadCardNumThread;
    private OnUartNfcCallback onUartNfcCallback;

    public JBUartNfc(OnUartNfcCallback onUartNfcCallback) {
        this.onUartNfcCallback = onUartNfcCallback;
    }

    public void initUartNfc(){
        CardReaderDevice.getInstance().initCardReader();
        CardReaderDevice.getInstance().setIsReadIdNeedBeep(false);
    }

    public void deInitUartNfc(){
        CardReaderDevice.getInstance().deInitCardReader();
    }

    /**
     * Stops any earlier reader before starting a new one; the old thread exits after its current
     * poll.
     */
    public void startReadCardNum(){
        if(null != uartNfcReadCardNumThread){
            uartNfcReadCardNumThread.stopRead();
            uartNfcReadCardNumThread = null;
        }
        uartNfcReadCardNumThread = new ReadThread();
        uartNfcReadCardNumThread.start();
    }

    public void stopReadCardNum(){
        if(null != uartNfcReadCardNumThread){
            uartNfcReadCardNumThread.stopRead();
            uartNfcReadCardNumThread = null;
        }
    }

    public byte[] readM1CardChunkData(int secIndex, int chunkIndex, byte[] key){
        return CardReaderDevice.getInstance().readM1CardChunkData(secIndex, chunkIndex, key);
    }

    public boolean writeM1CardChunkData(int secIndex, int chunkIndex, byte[] key, byte[] data){
        return CardReaderDevice.getInstance().writeM1CardChunkData(secIndex, chunkIndex, key, data);
    }

    public byte[] resetCpuCard(){
        return CardReaderDevice.getInstance().resetCpuCard();
    }

    public String[] CardCpuSendCosCmd(byte[] cmd){
        return CardReaderDevice.getInstance().CardCpuSendCosCmd(cmd);
    }

    /**
     * Runs until stopRead is called. The loop has no delay of its own, so its pace is set by how
     * long readCardNo takes to return.
     */
    private class ReadThread extends Thread{

        private volatile boolean stopRead = false;

        public void stopRead(){
            stopRead = true;
        }

        @Override
        public void run() {
            super.run();
            while (!stopRead){
                readCardNum();
            }
        }

        private void readCardNum(){
            try {
                // Empty or null results are ignored, and any exception is printed while polling
                // continues.
                String cardNum = CardReaderDevice.getInstance().readCardNo();
                if(!TextUtils.isEmpty(cardNum)){
                    cardNum = cardNum.toUpperCase();
                    uartNfcReadCardNum(cardNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the reader thread. With a null callback, the number is only logged.
     */
    private void uartNfcReadCardNum(String cardNum){
        Log.d(TAG, "cardNum = " + cardNum);
        if(null != onUartNfcCallback){
            onUartNfcCallback.onReadCardNum(cardNum);
        }
    }
}
