/*
 * Holds a process-wide NFC model override that CardReaderDevice prefers over the hardware key,
 * plus the model codes it matches.
 */
package com.galvefen.config;

public class Cfg {
    public static String nfcCfg = "";

    public static final String FXW_NFC_MODEL = "12";
    public static final String CRC_NFC_MODEL = "13";
    public static final String ICM_NFC_MODEL = "14";

    public static String getNfcCfg() {
        return nfcCfg;
    }

    public static void setNfcCfg(String nfcCfg) {
        Cfg.nfcCfg = nfcCfg;
    }
}
