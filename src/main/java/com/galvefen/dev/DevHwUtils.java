/*
 * Reads Android system properties through reflection and derives hardware traits from them, mostly
 * by searching the ro.txwx.key string for marker substrings such as N12, P00, L2, T2, S00 or X.
 * getTXWXKey and getSysPropValue turn any reflection failure into an empty string, so each
 * predicate must decide what an empty key means, and they differ: isDoubleLcd and IsNoPSAM treat
 * it as true, the others as false or an empty code. CardReaderDevice uses getNFCModel to choose
 * its reader implementation.
 */
package com.galvefen.dev;

import android.text.TextUtils;

import com.galvefen.util.L;

import java.io.File;
import java.lang.reflect.Method;

public class DevHwUtils {
    public static String getExternalUartPath(){
        // Defaults to ttyS3; only a model with a PSAM (IsNoPSAM false) switches to ttyUSB0, and
        // only when that device node exists.
        String path = "/dev/ttyS3";
        if(IsNoPSAM()){
            path = "/dev/ttyS3";
        }else{
            if(new File("/dev/ttyUSB0").exists()){
                path = "/dev/ttyUSB0";
            }
        }
        return path;
    }

    /**
     * 获取NFC模块型号
     */
     public static String getNFCModel(){ //12：凤翔微 13：华创瑞丰
        String nfcModel = "";
        String key = getTXWXKey();
        if(!TextUtils.isEmpty(key)){
            // The model is the two characters after the first N, so a key containing N13 yields
            // "13"; at least two characters must follow that N, otherwise substring throws
            // StringIndexOutOfBoundsException.
            if(key.contains("N")){
                int idx = key.indexOf("N");
                nfcModel = key.substring(idx+1,idx+3);
            }
        }
        return nfcModel;
    }

    /**
     * 判断是否时LF串口的机型
     */
    public static boolean IsUartLFModel(){
        boolean lf = false;
        String key = getTXWXKey();
        if(!TextUtils.isEmpty(key)){
            // A key with N15 counts as an LF model, while IsUartNFC looks only for N12, N13 and
            // N14, so that marker alone never makes both true.
            lf = key.contains("N15");
        }
        return lf;
    }

    /**
     * 判断串口是集成的LE模块还是独立的
     */
    public static boolean IsUartNFC(){
        boolean nfc = false;
        String key = getTXWXKey();
        if(!TextUtils.isEmpty(key)){
            nfc = key.contains("N12") || key.contains("N13") || key.contains("N14");
        }
        return nfc;
    }

    /**
     * 判断是否双屏机型
     */
    public static boolean isDoubleLcd(){
        boolean isDoubleLcd = false;
        String key = getTXWXKey();
        // An empty key, including one from a failed property read, counts as a double-screen
        // model.
        if(TextUtils.isEmpty(key)){
            isDoubleLcd = true;
        }else{
            if(!TextUtils.isEmpty(key)){
                isDoubleLcd = key.contains("L2");
            }
        }
        return isDoubleLcd;
    }

    /**
     * 副屏是否横板
     */
    public static boolean isHwSubScreenLandScape(){
        String model = DevHwUtils.getSysPropValue("ro.sys.hwsubscreen");
        // Any value other than exactly PORTRAIT, the empty string included, is treated as
        // landscape.
        if(TextUtils.isEmpty(model) || !model.equals("PORTRAIT")) return true;
        return false;
    }

    /**
     * 主屏是否横板
     */
    public static boolean isHwMainScreenLandScape(){
        String model = DevHwUtils.getSysPropValue("ro.sys.hwmainscreen");
        if(TextUtils.isEmpty(model) || !model.equals("PORTRAIT")) return true;
        return false;
    }

    /**
     * 是否 无PSAM机型
     * @return true : 没有psam   false:有psam
     */
    public static boolean IsNoPSAM(){
        boolean nopsam = false;
        String key = getTXWXKey();
        // An empty key means no PSAM, which also makes getExternalUartPath keep ttyS3.
        if(TextUtils.isEmpty(key)){
            nopsam = true;
        }else{
            if(!TextUtils.isEmpty(key)){
                nopsam = key.contains("P00");
            }
        }
        return nopsam;
    }

    /**
     * 是否有盒子
     * @return true：没有盒子
     */
    public static boolean IsNoScannerBox(){
        boolean noScannerbox = false;
        String key = getTXWXKey();
        if(!TextUtils.isEmpty(key)){
            noScannerbox = key.contains("S00");
        }
        return noScannerbox;
    }

    /**
     * 是否有两路触屏的
     */
    public static boolean isDoubleTP(){
        boolean isDoubleTP = false;
        String key = getTXWXKey();

        if(TextUtils.isEmpty(key)){
            isDoubleTP = false;
        }else{
            if(!TextUtils.isEmpty(key)){
                isDoubleTP = key.contains("T2");
            }
        }
        return isDoubleTP;
    }

    public static String getBatch(){
        String batch = "00";
        String key = getTXWXKey();
        if(TextUtils.isEmpty(key)){
            batch = "00";
        }else{
            // Without an X marker the batch stays "00"; with one it is the two characters after
            // the first X, e.g. X07 gives "07", and fewer than two characters after X makes
            // substring throw.
            if(!TextUtils.isEmpty(key) && !key.contains("X")){
                batch = "00";
            }

            if(!TextUtils.isEmpty(key) && key.contains("X")){
                int idx = key.indexOf("X");
                batch = key.substring(idx+1,idx+3);
            }
        }

        return batch;
    }

    public static String getSysPropValue(String key){
        // The inner catch logs ordinary exceptions and the outer Throwable catch also absorbs
        // Errors, so the method does not throw and a failure yields an empty string.
        try {
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                //必须声明get方法，第一个参数：方法名，第二个参数：对应的是get方法的参数类型
                Method get = systemProperties.getMethod("get", String.class);
                // The static get(String) is invoked with a null receiver and its result cast to
                // String.
                return (String) get.invoke(null, key);
            } catch(Exception e) {
                L.d("JBDevHwUtils","getSysPropValue : " + e.getMessage());
            }
        } catch(Throwable t) {
            //任何异常都返回空串
        }
        return "";
    }

    public static String getTXWXKey(){
        try {
            // Same reflection path as getSysPropValue with the property name fixed to ro.txwx.key;
            // an empty result on failure is what the predicates above interpret.
            try {
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                //必须声明get方法，第一个参数：方法名，第二个参数：对应的是get方法的参数类型
                Method get = systemProperties.getMethod("get", String.class);
                return (String) get.invoke(null, "ro.txwx.key");
            } catch(Exception e) {
                L.d("JBDevHwUtils","getTXWXKey : " + e.getMessage());
            }
        } catch(Throwable t) {
            //任何异常都返回空串
        }
        return "";
    }
}
