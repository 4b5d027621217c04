/*
 * Fronts one serial NFC reader: loads the JBUartNFC native library, picks a CardReaderInferface
 * implementation from the configured or hardware-reported NFC model, and forwards calls to it. The
 * instance, the reader and the init bookkeeping are static, so all callers share one reader;
 * initCardReader and deInitCardReader are reference counted so the hardware is opened once and
 * closed when the last user releases it. readBankCardNo chains card reset, PPSE selection,
 * application selection and GPO over CardCpuSendCosCmd to extract a bank card number; the
 * remaining methods delegate directly.
 */
package com.galvefen.nfc.uartnfc;

import android.text.TextUtils;
import android.util.Log;

import com.galvefen.config.Cfg;
import com.galvefen.dev.DevHwUtils;
import com.galvefen.pboc.EMV_APP;
import com.galvefen.pboc.EMV_ENV;
import com.galvefen.pboc.EMV_GPO;
import com.galvefen.pboc.EMV_PDOL;
import com.galvefen.pboc.EMV_Utils;
import com.galvefen.util.CardReaderUtils;

/**
 * 串口NFC读卡器入口
 */

public class CardReaderDevice {
    static {
        // Runs once when the class is first loaded, so the library is loaded before any instance
        // or reader is created.
        String tag = CardReaderDevice.class.getSimpleName();
        try {
            Log.e(tag, "RELEASE_DATE " + "20221208-V1");
            System.out.println("RELEASE_DATE " + "20221208-V1");
            System.loadLibrary("JBUartNFC");
            Log.e(tag, "load JBUartNFC success");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public volatile static CardReaderDevice instance = null;

    public static int initCount = 0;
    public static boolean cardReaderInited = false;
    public static CardReaderInferface cardReader;

    /**
     * Double-checked locking over the volatile field creates one shared instance; initCount is
     * reset only at that moment.
     */
    public static CardReaderDevice getInstance() {
        if (instance == null) {
            synchronized (CardReaderDevice.class) {
                if (instance == null) {
                    instance = new CardReaderDevice();

                    initCount = 0;
                }
            }
        }
        return instance;
    }

    /**
     * Model choice: the Cfg override first, else the two digits from the hardware key; empty, 12
     * or any unrecognised code gives FXWCardReader, 13 gives CRCardReader, 14 gives ICMCardReader.
     * cardReader is static, so constructing another instance replaces the reader for every user.
     */
    public CardReaderDevice() {
        String nfcCfg = "";

        if (!TextUtils.isEmpty(Cfg.getNfcCfg())) {
            nfcCfg = Cfg.getNfcCfg();
        } else {
            nfcCfg = DevHwUtils.getNFCModel();
        }

        Log.e("CardReaderDevice", "CardReaderDevice nfcCfg " + nfcCfg);

        if (TextUtils.isEmpty(nfcCfg)) {
            cardReader = new FXWCardReader();
        } else if (nfcCfg.equals(Cfg.FXW_NFC_MODEL)) {
            cardReader = new FXWCardReader();
        } else if (nfcCfg.equals(Cfg.CRC_NFC_MODEL)) {
            cardReader = new CRCardReader();
        } else if (nfcCfg.equals(Cfg.ICM_NFC_MODEL)) {
            cardReader = new ICMCardReader();
        } else {
            cardReader = new FXWCardReader();
        }

        Log.e("CardReaderDevice", "cardReaderInferface " + cardReader.getClass().toString());

        // initHwParam runs here at construction, before any initCardReader call opens the reader.
        cardReader.initHwParam();
    }

    /**
     * Each call raises the count but only the first opens the reader; e.g. two callers init (count
     * 2), one deinit leaves count 1 and the reader open, and the second deinit reaches 0 and
     * closes it.
     */
    public void initCardReader() {
        initCount++;
        Log.e("CardReaderDevice", "initCardReader " + initCount);
        if (!cardReaderInited) {
            cardReader.initCardReader();
            cardReaderInited = true;
        }
    }

    public void deInitCardReader() {
        initCount--;
        Log.e("CardReaderDevice", "deInitCardReader " + initCount);

        // Closes only when the count reaches zero or below; extra deinit calls push the count
        // negative, and a later init then counts up from that value.
        if (cardReaderInited && initCount <= 0) {
            cardReader.deInitCardReader();
            cardReaderInited = false;
        }
    }

    /**
     * From here on the methods pass straight to the shared reader and rely on the constructor
     * having set cardReader.
     */
    public void setIgnoreTheSameCard(boolean ignoreTheSameCard) {
        cardReader.setIgnoreTheSameCard(ignoreTheSameCard);
    }

    public String readIdCardHwNo() {
        return cardReader.readIdCardHwNo();
    }

    /**
     * Returns an empty string if the reset fails, a response is not exactly two elements, or any
     * status word is not 9000; resp[0] holds the status word and resp[1] the response data.
     */
    public String readBankCardNo() {
        String devCardNo = "";

        // SELECT command for the PPSE directory, sent first to learn which application to select.
        String pboc_select_ppse_cmd = "00A404000E325041592E5359532E444446303100";
        byte[] rsp = resetCpuCard();
        if (rsp != null) {
            String[] resp = CardCpuSendCosCmd(CardReaderUtils.hexToByteArr(pboc_select_ppse_cmd));
            if (resp != null && resp.length == 2 && !TextUtils.isEmpty(resp[0]) && resp[0].equals("9000")) { //select PPSE success
                EMV_ENV emv_env = new EMV_ENV(resp[1]);
                String aidSel = "";
                String aid = emv_env.getAIDVal();
                // When PPSE reports this particular AID, a fixed eight-byte AID is selected
                // instead of the one returned.
                if (!TextUtils.isEmpty(aid) && aid.equals("A000000632010105")) {
                    aidSel = "A000000333010101";
                    String cmd = "00A40400" + "08" + aidSel;
                    resp = CardCpuSendCosCmd(CardReaderUtils.hexToByteArr(cmd));
                } else {
                    aidSel = emv_env.getAIDVal();
                    // The length byte is the AID byte count, half its hex length: a 16-character
                    // AID gives 8.
                    String cmd = "00A40400" + CardReaderUtils.int2HexString(aidSel.length() / 2) + aidSel;
                    resp = CardCpuSendCosCmd(CardReaderUtils.hexToByteArr(cmd));
                }
                if (resp != null && resp.length == 2 && !TextUtils.isEmpty(resp[0]) && resp[0].equals("9000")) { //select App success
                    EMV_APP emv_app = new EMV_APP(resp[1]);
                    // The PDOL from the selected application's response shapes the GPO command
                    // whose reply carries the card number.
                    String gpo_cmd = EMV_Utils.buildGetCardNoPkg(new EMV_PDOL(emv_app.getPDOLVal()));
                    resp = CardCpuSendCosCmd(CardReaderUtils.hexToByteArr(gpo_cmd));
                    if (resp != null && resp.length == 2 && !TextUtils.isEmpty(resp[0]) && resp[0].equals("9000")) { //get no success
                        EMV_GPO emv_gpo = new EMV_GPO(resp[1]);
                        devCardNo = emv_gpo.getBankCardNo();
                    }
                }
            }
        }

        return devCardNo;
    }

    public String readCardNo() {
        return cardReader.readCardNo();
    }

    public boolean writeM1CardChunkData(int sector, int block, byte[] key, byte[] data) {
        return cardReader.writeM1CardChunkData(sector, block, key, data);
    }

    public byte[] readM1CardChunkData(int sector, int block, byte[] key) {
        return cardReader.readM1CardChunkData(sector, block, key);
    }

    public String readM1CardNo() {
        return cardReader.readM1CardNo();
    }

    public String getCardType() {
        return cardReader.getCardType();
    }

    public String getAtqaSak() {
        return cardReader.getAtqaSak();
    }

    public String getNFCHWVersion() {
        return cardReader.getNFCHWVersion();
    }

    public String operationAPDU(String apduCmd) {
        return cardReader.operationAPDU(apduCmd);
    }

    public  byte[] resetIdCard() {
        return cardReader.resetIdCard();
    }

    public boolean getIsReadIdNeedBeep() {
        return cardReader.getIsReadIdNeedBeep();
    }

    public void setIsReadIdNeedBeep(boolean isReadIdNeedBeep) {
        cardReader.setIsReadIdNeedBeep(isReadIdNeedBeep);
    }

    public String operationAPDUTypeB(String apduCmd) {
        return cardReader.operationAPDUTypeB(apduCmd);
    }

    public boolean getIgnoreTheSameCard() {
        return cardReader.getIgnoreTheSameCard();
    }

    public String readCpuCardNo() {
        return cardReader.readCpuCardNo();        //read UID
    }

    public String dirSendByte(byte[] bytes) {
        return cardReader.dirSendByte(bytes);
    }

    public String[] CardCpuSendCosCmd(byte[] cos) {
        return cardReader.CardCpuSendCosCmd(cos);
    }

    public byte[] resetCpuCard() {
        return cardReader.resetCpuCard();
    }

    public boolean modifyBaudpara(int baudRate) {
        return cardReader.modifyBaudpara(baudRate);
    }

}
