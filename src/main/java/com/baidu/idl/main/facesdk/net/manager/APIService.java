/*
 * Builds the address for each remote call and hands the call to the shared HttpUtil, which reports
 * back through the given listener. Cloud calls use fixed addresses and carry this instance's
 * access token in the query. Shop calls use addresses built from getBaseUrl, once per instance.
 * serverUrl chooses between the production host and a development host stored in SPUtils, and
 * getInstance replaces the singleton when that choice moves the base address. The tokens live on
 * the singleton, so setAccessToken must run before the token-carrying calls and again after a
 * rebuild.
 */
package com.baidu.idl.main.facesdk.net.manager;

import android.content.Context;

import com.baidu.idl.main.facesdk.constant.Constant;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.model.AccessToken;
import com.baidu.idl.main.facesdk.net.model.ConsoleConfig;
import com.baidu.idl.main.facesdk.net.model.VerifyToken;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;

import com.blankj.utilcode.util.SPUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * API服务管理
 */
public class APIService {

    /**
     * Each of these cloud addresses ends in "?", so callers append the query directly after it.
     * They go through serverUrl on every call, so a change of switch reaches them at once without
     * a new instance.
     */
    private final static String ACCESS_TOEKN_URL = "https://aip.baidubce.com/oauth/2.0/token?";
    private final static String VERIFY_TOEKN_URL = "https://aip.baidubce.com/rpc/2.0/brain/solution/faceprint/verifyToken/generate?";
    private final static String RECOGNIZE_SUBMIT_URL = "https://aip.baidubce.com/rpc/2.0/brain/solution/faceprint/idcard/submit?";
    private final static String IMAGE_MATCH_URL = "https://aip.baidubce.com/rpc/2.0/brain/solution/faceprint/uploadMatchImage?";
    private final static String IMAGE_ADD_URL = "https://aip.baidubce.com/rest/2.0/face/v3/faceset/user/add?";
    private final static String IMAGE_SEARCH_URL = "https://aip.baidubce.com/rest/2.0/face/v3/search?";
    /**
     * Unlike the static cloud addresses, each shop address is computed once while the instance is
     * built, by appending an endpoint name to getBaseUrl, and keeps that base for the life of the
     * instance. For example, LOGIN_URL is the current base followed by login.
     */
    private final String CHARGING_URL = getBaseUrl() + "checkoutOrder";
    private final String LOGIN_URL = getBaseUrl() + "login";
    private final String BUSINESS_HOURS_OPTION_URL = getBaseUrl() + "getBusinessHoursOption";
    private final String TIME_CARD_ORDER_URL = getBaseUrl() + "checkoutTimeCardOrder";
    private final String VERIFY_TIME_CARD_ORDER_URL = getBaseUrl() + "verifyTimeCardOrder";
    private final String VERIFY_ORDER_URL = getBaseUrl() + "verifyOrder";
    private final String QUERY_SALE_ORDER_TRADE_STAUS_URL = getBaseUrl() + "querySaleOrderTradeStaus";
    private final String CMSETTING_URL = getBaseUrl() + "getCmSetting";
    private final String LOGOUT_URL = getBaseUrl() + "logout";
    private final String ORDER_LIST_BY_EMPLOYEE_URL = getBaseUrl() + "getOrderListByEmployee";
    private final String DAYREPORT_BY_OUTLET_URL = getBaseUrl() + "getDayReportByOutlet";
    private final String TIME_CARD_BY_EMPLOYEE_URL = getBaseUrl() + "getTimeCardOrdersByEmployee";
    private final String REFUND_TIME_CARD_ORDER_URL = getBaseUrl() + "refundTimeCardOrder";
    private final String REFUND_PART_SALE_ORDER_URL = getBaseUrl() + "refundPartSaleOrder";
    private final String REFUND_SETTING_URL = getBaseUrl() + "getRefundSetting";
    private final String CHECK_REFUND_PASSWORD_URL = getBaseUrl() + "checkRefundPassword";
    private final String CUSTOMER_BY_SCAN_CODE_URL = getBaseUrl() + "getCustomerByScancode";
    private final String LAST_ORDER_URL = getBaseUrl() + "getLastOrder";
    private final String CUSTOMER_BY_AUTH_CODE = getBaseUrl() + "getCustomerByAuthCode";
    private final String PRODUCTS_URL = getBaseUrl() + "getProducts";
    private final String CATEGORIES_URL = getBaseUrl() + "getCategories";
    private final String PRODUCTS_DEL_URL = getBaseUrl() + "delProductUids";
    private final String PRODUCTS_GET_URL = getBaseUrl() + "getProductsByUids";
    private final String PRODUCTS_UPDATE_URL = getBaseUrl() + "updateProductUids";
    private final String QUERYTRAY_BINDINFO_URL = getBaseUrl() + "queryTrayBindInfo";
    private final String REMOVE_ORDERITEM_URL = getBaseUrl() + "removeOrderItem";
    private final String MODIFY_ORDER_AMOUNT_URL = getBaseUrl() + "modifyOrderAmount";
    private final String PAY_SCALE_ORDER_URL = getBaseUrl() + "unionPayScaleOrder";
    private final String QUERY_SALE_ORDER_PAY_STAUS_URL = getBaseUrl() + "queryScaleOrderPayStatus";
    private final String CANCEL_SCALE_ORDER_URL = getBaseUrl() + "cancelScaleOrder";
    private final String BIND_TARY_URL = getBaseUrl() + "bindTray";
    private final String UNBIND_TARY_URL = getBaseUrl() + "unbindTray";
    private final String GET_CUSTOMER_LIST_URL = getBaseUrl() + "getCustomerList";

    /**
     * volatile lets threads that read this outside the lock in getInstance see the new instance
     * only after it is fully built, which the double-checked pattern relies on.
     */
    private volatile static APIService instance;
    /**
     * Both tokens belong to the current instance. The caller sets them, the cloud address builders
     * read accessToken, and a new instance from getInstance starts with both null.
     */
    private String accessToken;
    private String verifyToken;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private APIService() {
    }

    /**
     * Replaces the instance when its stored LOGIN_URL no longer equals what getBaseUrl gives now,
     * which happens when either the switch or the development address in SPUtils changes. Callers
     * that still hold an older reference keep its old addresses and tokens.
     */
    public static APIService getInstance() {
        // This first check skips the lock once the instance exists, unless the server switch has
        // changed the base address since it was built. The second check inside the lock stops two
        // threads that both saw it from each building an instance.
        if (instance == null || !instance.LOGIN_URL.equals(instance.getBaseUrl() + "login")) {
            synchronized (APIService.class) {
                if (instance == null || !instance.LOGIN_URL.equals(instance.getBaseUrl() + "login")) {
                    // The new instance recomputes every shop address but has no tokens, so they
                    // must be set again.
                    instance = new APIService();
                }
            }
        }
        return instance;
    }

    /**
     * Delegates to the same HttpUtil.getInstance() that every request method below uses.
     */
    public void init() {
        HttpUtil.getInstance().init();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setVerifyToken(String verifyToken) {
        this.verifyToken = verifyToken;
    }

    public String getVerifyToken() {
        return this.verifyToken;
    }

    public void initAccessTokenWithAkSk(final OnResultListener<AccessToken> listener, String ak, String sk) {
        // ak and sk are joined into a client-credentials form string exactly as given, with no
        // encoding. The resulting token comes back through the listener; nothing in this method
        // stores it.
        HttpUtil.getInstance().getAccessToken(listener, serverUrl(ACCESS_TOEKN_URL),
                "client_id=" + ak + "&client_secret=" + sk + "&grant_type=client_credentials");
    }

    public void initVerifyToken(Context context, final OnResultListener<VerifyToken> listener, String matchSource) {
        // plan_id comes from the console configuration loaded through context and is sent with
        // matchSource. The access token goes in the query, so setAccessToken must have run first,
        // or concatenation writes the text null.
        ConsoleConfig config = ConsoleConfigManager.getInstance(context).getConfig();
        Map<String, Object> params = new HashMap<>();
        params.put("plan_id", config.getPlanId());
        params.put("match_source", matchSource);
        HttpUtil.getInstance().getVerifyToken(listener, serverUrl(VERIFY_TOEKN_URL) + "access_token=" + accessToken, params);
    }

    /**
     * Like the three cloud calls after it, this method resolves the fixed address through
     * serverUrl, appends this instance's access_token, and passes params through as given.
     */
    public void recognizeSubmit(Map<String, Object> params, final OnResultListener<String> listener) {
        HttpUtil.getInstance().recognizeSubmit(listener, serverUrl(RECOGNIZE_SUBMIT_URL) + "access_token=" + accessToken, params);
    }

    public void imageMatch(Map<String, Object> params, final OnResultListener<String> listener) {
        HttpUtil.getInstance().imageMatch(listener, serverUrl(IMAGE_MATCH_URL) + "access_token=" + accessToken, params);
    }

    public void addFace(Map<String, Object> params, final OnResultListener<String> listener) {
        HttpUtil.getInstance().addFace(listener, serverUrl(IMAGE_ADD_URL) + "access_token=" + accessToken, params);
    }

    public void searchFace(Map<String, Object> params, final OnResultListener<String> listener) {
        HttpUtil.getInstance().searchFace(listener, serverUrl(IMAGE_SEARCH_URL) + "access_token=" + accessToken, params);
    }

    /**
     * Sends a Map through HttpUtil.charging with an OnResultListener. charging2 reaches the same
     * CHARGING_URL through doCall, using a form builder and an OnTXResultListener.
     */
    public void charging(Map<String, Object> params, final OnResultListener<String> listener) {

        HttpUtil.getInstance().charging(listener, CHARGING_URL, params);
    }

    public void charging2(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CHARGING_URL, params);
    }

    /**
     * From here on, each shop method forwards its form builder and listener to HttpUtil.doCall
     * with its own address, so the methods differ only in endpoint.
     */
    public void unBindTary(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, UNBIND_TARY_URL, params);
    }

    public void bindTary(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, BIND_TARY_URL, params);
    }

    public void cancelScaleOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CANCEL_SCALE_ORDER_URL, params);
    }

    public void queryScaleOrderPayStatus(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, QUERY_SALE_ORDER_PAY_STAUS_URL, params);
    }

    public void unionPayScaleOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, PAY_SCALE_ORDER_URL, params);
    }

    public void modifyOrderAmount(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, MODIFY_ORDER_AMOUNT_URL, params);
    }

    public void removeOrderItem(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, REMOVE_ORDERITEM_URL, params);
    }

    public void queryTrayBindInfo(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, QUERYTRAY_BINDINFO_URL, params);
    }

    public void updateProductUids(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, PRODUCTS_UPDATE_URL, params);
    }

    public void getProductUids(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, PRODUCTS_GET_URL, params);
    }

    public void delProductUids(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, PRODUCTS_DEL_URL, params);
    }

    public void getCategories(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CATEGORIES_URL, params);
    }

    public void getProducts(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, PRODUCTS_URL, params);
    }

    public void getCustomerByAuthCode(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CUSTOMER_BY_AUTH_CODE, params);
    }

    public void getLastOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, LAST_ORDER_URL, params);
    }

    public void getCustomerByScancode(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CUSTOMER_BY_SCAN_CODE_URL, params);
    }

    public void checkRefundPassword(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CHECK_REFUND_PASSWORD_URL, params);
    }

    public void getRefundSetting(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, REFUND_SETTING_URL, params);
    }

    public void refundPartSaleOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, REFUND_PART_SALE_ORDER_URL, params);
    }

    public void refundTimeCardOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, REFUND_TIME_CARD_ORDER_URL, params);
    }

    public void getTimeCardOrdersByEmployee(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, TIME_CARD_BY_EMPLOYEE_URL, params);
    }

    public void getDayReportByOutlet(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, DAYREPORT_BY_OUTLET_URL, params);
    }

    public void getOrderListByEmployee(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, ORDER_LIST_BY_EMPLOYEE_URL, params);
    }

    public void logout(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, LOGOUT_URL, params);
    }

    public void getCmSetting(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, CMSETTING_URL, params);
    }

    public void querySaleOrderTradeStaus(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, QUERY_SALE_ORDER_TRADE_STAUS_URL, params);
    }

    public void verifyOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, VERIFY_ORDER_URL, params);
    }

    public void verifyTimeCardOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, VERIFY_TIME_CARD_ORDER_URL, params);
    }

    public void checkoutTimeCardOrder(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, TIME_CARD_ORDER_URL, params);
    }

    public void getBusinessHoursOption(FormBody.Builder params, final OnTXResultListener<String> listener) {

        HttpUtil.getInstance().doCall(listener, BUSINESS_HOURS_OPTION_URL, params);
    }

    public void login(FormBody.Builder params, final OnTXResultListener<String> listener) {

        // LOGIN_URL is also the field that getInstance compares to detect a change of base
        // address.
        HttpUtil.getInstance().doCall(listener, LOGIN_URL, params);
    }

    /**
     * This method is called during field initialisation, before the constructor body runs. It must
     * not read instance fields, which are still unset at that point. getInstance builds a new
     * instance when the server switch changes the value returned here.
     */
    public String getBaseUrl() {
        return serverUrl("https://api2.shop.example/cm/");
    }

    /**
     * With the server switch on (生产) the given address; off (开发) the same path on the
     * development server, a setting that defaults to a server on this machine.
     */
    public static String serverUrl(String url) {
        // Read on every call with false as the default, so until the switch is stored, the
        // development host is used.
        if (SPUtils.getInstance().getBoolean(Constant.KEY_SERVER_SETTING, false)) {
            return url;
        }
        return url.replaceFirst("^https?://[^/]+/",
                SPUtils.getInstance().getString(Constant.KEY_DEV_SERVER, "http://127.0.0.1:8090/"));
    }
}
