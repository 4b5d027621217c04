package com.baidu.idl.main.facesdk.net.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * 金额工具类
 */
public class MoneyUtils {

    /**
     * A whole number without leading zeros, optionally with one or two decimals: "0", "12", "0.5", "12.34".
     */
    private static final Pattern AMOUNT2 = Pattern.compile("^(0|[1-9]\\d*)(\\.\\d{1,2})?$");

    /**
     * Two decimals, half up, with '.' whatever the locale: 12.345 gives "12.35", 3 gives "3.00".
     */
    public static String format2(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * True for an amount of at most two decimals; false for null, "" and anything else.
     */
    public static boolean validateAmount2(String amount) {
        return amount != null && AMOUNT2.matcher(amount).matches();
    }
}
