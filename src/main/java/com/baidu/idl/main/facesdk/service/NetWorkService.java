/*
 * Sends the cash terminal's server requests and applies each reply to MainActivity: charging,
 * pay-status polling, time-card and order verification, meal-period options, product paging, tray
 * orders, customer lookup and face search. Most methods build an OkHttp form, usually with the
 * user's appid and token from UserUtil, and call the matching APIService method. The listener then
 * parses the JSON with Gson and checks code 200, then data.resultCode or tradeStatus. All state
 * lives in MainActivity: a charge answered with USERPAYING starts payTimer and stores mOrderNo and
 * mPayResultBean, which querySaleOrderTradeStaus or queryScaleOrderPayStatus later read and, on
 * the call marked last, clear. The tray methods share cardBean, which queryTrayBindInfo writes,
 * and failures speak a message and mostly call cancelPay.
 */
package com.baidu.idl.main.facesdk.service;

import android.app.Activity;
import android.graphics.Bitmap;

import com.baidu.idl.main.facesdk.activity.gate.MainActivity;
import com.baidu.idl.main.facesdk.net.OnResultListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.exception.FaceException;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.AlipyFaceBean;
import com.baidu.idl.main.facesdk.net.model.BaseResultBean;
import com.baidu.idl.main.facesdk.net.model.BusinessHoursOptionResultBean;
import com.baidu.idl.main.facesdk.net.model.CardBean;
import com.baidu.idl.main.facesdk.net.model.CheckoutTimeCardOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.DishBean;
import com.baidu.idl.main.facesdk.net.model.FaceBean;
import com.baidu.idl.main.facesdk.net.model.OrderTradeStausBean;
import com.baidu.idl.main.facesdk.net.model.PayResultBean;
import com.baidu.idl.main.facesdk.net.model.VerifyOrderResultBean;
import com.baidu.idl.main.facesdk.net.model.VerifyTimeCardOrderResultBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;

/**
 * Holds one MainActivity for its whole life; every listener below writes that activity's fields
 * and calls its UI methods directly, with no check that the activity is still present.
 */
public class NetWorkService {
    /**
     * Typed handle read by every method and callback; set from the constructor and set to null by
     * unsetActivityReference.
     */
    MainActivity mActivity;
    /**
     * Set in the constructor and cleared in unsetActivityReference; the methods shown read the
     * activity only through mActivity.
     */
    private WeakReference<Activity> activityWeakReference;

    /**
     * The Activity passed in must be a MainActivity, because the cast in the next lines throws
     * ClassCastException for any other type.
     */
    public NetWorkService(Activity context) {
        activityWeakReference = new WeakReference<>(context);
        mActivity = (MainActivity) activityWeakReference.get();
    }

    /**
     * Drops both references. Every request method and listener body reads mActivity, so no request
     * may be started after this call, and replies still in flight would also reach a null
     * mActivity.
     */
    public void unsetActivityReference() {
        activityWeakReference = null;
        mActivity = null;
    }

    /**
     * Charges the amount in mActivity.inputAmount to the card or code given. wait is sent as "0".
     * A final answer shows the result, and a USERPAYING answer hands over to
     * querySaleOrderTradeStaus.
     */
    public void charging(String code, String payment) {
        // init() is called on the singleton before building each request, in every method here
        // except searchFace.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        // The appid and token come from the user held by UserUtil, so getUser() with its data and
        // outlet must be non-null before any request is built.
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("card_no", code);
        // The amount is sent exactly as the string already in mActivity.inputAmount; nothing here
        // formats or checks it.
        builder.add("amount", mActivity.inputAmount);
        builder.add("payment", payment);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("wait", "0");
        // In consume mode 3 the serial port service's last list is cleared and refilled before
        // charging; the failure branches below clear it again, while success and a pending
        // USERPAYING leave it as filled.
        if (mActivity.mConsumeMode == 3) {
            mActivity.serialPortService.lastClear();
            mActivity.serialPortService.lastAddList();
        }
        mActivity.showLoadingDialog("支付中");
        // The reply arrives as a raw JSON string; HttpUtil.initGosn is given the nested data class
        // and the Gson it returns parses the whole PayResultBean.
        APIService.getInstance().charging2(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    mActivity.hideLoadingDialog();
                    Gson gson = HttpUtil.getInstance().initGosn(PayResultBean.DataBean.class);
                    PayResultBean payResultBean = gson.fromJson(result, PayResultBean.class);
                    // Code 200 only means the request was accepted; the outcome is then read from
                    // data.resultCode, compared ignoring case: success, USERPAYING, or anything
                    // else, which is treated as a failure.
                    if (payResultBean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(payResultBean.data.resultCode, "success")) {
                            // Immediate success announces the amount and payment method, shows the
                            // result and starts timer; no status polling is needed.
                            mActivity.processPayResultTips(mActivity.isSpeakMoney, payResultBean.data.totalAmount, payResultBean.data.payment);
                            mActivity.showPaySuccess(payResultBean);
                            mActivity.timer.start();
                        } else if (StringUtils.equalsIgnoreCase(payResultBean.data.resultCode, "USERPAYING")) {
                            if (!StringUtils.isEmpty(payResultBean.data.orderNo)) {
                                mActivity.payTimer.start();
                                mActivity.mOrderNo = payResultBean.data.orderNo;
                                mActivity.mPayResultBean = payResultBean;
                            } else {
                                // Without an order number there is nothing to poll, so the payment
                                // is cancelled at once instead of starting payTimer.
                                if (mActivity.mConsumeMode == 3) {
                                    mActivity.serialPortService.lastClear();
                                }
                                mActivity.toastAndSpeak("支付失败,订单号为空");
                                mActivity.cancelPay();
                            }
                        } else {
                            if (mActivity.mConsumeMode == 3) {
                                mActivity.serialPortService.lastClear();
                            }
                            mActivity.toastAndSpeak(payResultBean.data.resultMsg);
                            mActivity.cancelPay();
                        }
                    } else {
                        // A non-200 code is turned into readable text by UserUtil.getErrorString
                        // and spoken with the failure suffix.
                        if (mActivity.mConsumeMode == 3) {
                            mActivity.serialPortService.lastClear();
                        }
                        mActivity.payTimer.cancel();
                        mActivity.toastAndSpeak(UserUtil.getErrorString(payResultBean.code) + "支付失败");
                        mActivity.cancelPay();
                    }
                } else {
                    // A null body is handled like a rejected charge: mode 3 list cleared, payTimer
                    // cancelled, message spoken, payment cancelled.
                    if (mActivity.mConsumeMode == 3) {
                        mActivity.serialPortService.lastClear();
                    }
                    mActivity.payTimer.cancel();
                    mActivity.toastAndSpeak("支付失败，服务器返回数据为空");
                    mActivity.cancelPay();
                }
            }

            @Override
            public void onError(final Exception error) {
                // The call itself failed: same cleanup as a rejected charge, with the loading
                // dialog hidden and the exception's message spoken.
                if (mActivity.mConsumeMode == 3) {
                    mActivity.serialPortService.lastClear();
                }
                mActivity.hideLoadingDialog();
                mActivity.payTimer.cancel();
                mActivity.toastAndSpeak(error.getMessage());
                mActivity.cancelPay();
            }
        });
    }

    /**
     * Polls the trade status of orderNo, one of possibly several calls for the same pending
     * charge. Only a call with isLast true clears mOrderNo and mPayResultBean and gives up on a
     * payment that is still pending; earlier calls that see USERPAYING or hit an error change
     * nothing and leave payTimer untouched.
     */
    public void querySaleOrderTradeStaus(String orderNo, boolean isLast) {
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("order_no", orderNo);
        APIService.getInstance().querySaleOrderTradeStaus(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                // keep the pending pay result, it is cleared below on the last query
                PayResultBean payResultBean = mActivity.mPayResultBean;
                // The copy above is taken before these lines clear the fields, so the success
                // branch can still read it. mPayResultBean must have been set by a USERPAYING
                // charge before a query that can report success, or payResultBean.data throws.
                if (isLast) {
                    mActivity.mOrderNo = "";
                    mActivity.mPayResultBean = null;
                }
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(OrderTradeStausBean.DataBean.class);
                    OrderTradeStausBean bean = gson.fromJson(result, OrderTradeStausBean.class);
                    // tradeStatus decides: success shows the stored charge reply, USERPAYING waits
                    // unless this is the last query, and any other status fails at once.
                    if (bean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(bean.data.tradeStatus, "success")) {
                            // On success in mode 3 the serial port list is cleared and refilled,
                            // as charging does before it sends.
                            if (mActivity.mConsumeMode == 3) {
                                mActivity.serialPortService.lastClear();
                                mActivity.serialPortService.lastAddList();
                            }
                            mActivity.processPayResultTips(mActivity.isSpeakMoney,
                                    payResultBean.data.totalAmount, payResultBean.data.payment);
                            mActivity.showPaySuccess(payResultBean);
                            // Success stops polling by cancelling payTimer, closes loadingPopup
                            // and starts timer, the same end state as an immediate success in
                            // charging.
                            mActivity.payTimer.cancel();
                            mActivity.loadingPopup.dismiss();
                            mActivity.timer.start();
                        } else if (StringUtils.equalsIgnoreCase(bean.data.tradeStatus, "USERPAYING")) {
                            // Still pending on the last query: speak the server's message, stop
                            // polling and cancel; on earlier queries nothing happens and the next
                            // poll decides.
                            if (isLast) {
                                if (mActivity.mConsumeMode == 3) {
                                    mActivity.serialPortService.lastClear();
                                }
                                mActivity.toastAndSpeak(bean.data.resultMsg);
                                mActivity.payTimer.cancel();
                                mActivity.loadingPopup.dismiss();
                                mActivity.cancelPay();
                            }
                        } else {
                            // Any other trade status ends the payment even on an intermediate
                            // query, so later polls are stopped by cancelling payTimer.
                            if (mActivity.mConsumeMode == 3) {
                                mActivity.serialPortService.lastClear();
                            }
                            mActivity.toastAndSpeak(bean.data.resultMsg);
                            mActivity.payTimer.cancel();
                            mActivity.loadingPopup.dismiss();
                            mActivity.cancelPay();
                        }
                    } else {
                        if (mActivity.mConsumeMode == 3) {
                            // A non-200 code also ends polling at once, whatever isLast is.
                            mActivity.serialPortService.lastClear();
                        }
                        mActivity.toastAndSpeak(UserUtil.getErrorString(bean.code) + "支付失败");
                        mActivity.payTimer.cancel();
                        mActivity.loadingPopup.dismiss();
                        mActivity.cancelPay();
                    }
                } else {
                    // An empty reply counts as a failed query.
                    onError(new Exception("支付失败，服务器返回数据为空"));
                }
            }

            @Override
            public void onError(final Exception error) {
                // Only the last query reacts to an error, so a failed intermediate poll is ignored
                // and the next one tries again. The null-body path in onResult also lands here,
                // after the fields were already cleared when isLast is true.
                if (isLast) {
                    mActivity.mOrderNo = "";
                    mActivity.mPayResultBean = null;
                    mActivity.payTimer.cancel();
                    mActivity.loadingPopup.dismiss();
                    mActivity.cancelPay();
                    mActivity.toastAndSpeak(error.getMessage());
                }
            }
        });

    }

    //计次卡结算
    public void checkoutTimeCardOrder(String code, String payment) {
        // Settles a time-card order for the given card number and payment method; unlike charging
        // no amount is sent, and success speaks a fixed message instead of the amount.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("card_no", code);
        builder.add("payment", payment);
        mActivity.showLoadingDialog("支付中");
        APIService.getInstance().checkoutTimeCardOrder(builder,
                new OnTXResultListener<String>() {
                    @Override
                    public void onResult(String result) {
                        // The dialog is hidden before any branch, so every reply path closes it.
                        mActivity.hideLoadingDialog();
                        if (result != null) {
                            Gson gson = HttpUtil.getInstance().initGosn(CheckoutTimeCardOrderResultBean.DataBean.class);
                            CheckoutTimeCardOrderResultBean checkoutTimeCardOrderResultBean = gson.fromJson(result, CheckoutTimeCardOrderResultBean.class);
                            // Same two-level check as charging, code 200 then resultCode success,
                            // but there is no pending state: any other outcome cancels the
                            // payment.
                            if (checkoutTimeCardOrderResultBean.code == 200) {
                                if (StringUtils.equalsIgnoreCase(checkoutTimeCardOrderResultBean.data.resultCode, "success")) {
                                    mActivity.showPaySuccess(checkoutTimeCardOrderResultBean);
                                    mActivity.toastAndSpeak("计次成功");
                                    mActivity.timer.start();
                                } else {
                                    mActivity.toastAndSpeak(checkoutTimeCardOrderResultBean.data.resultMsg + "计次失败");
                                    mActivity.cancelPay();
                                }
                            } else {
                                // The server code is turned into text by UserUtil.getErrorString
                                // and spoken with the failure suffix.
                                mActivity.toastAndSpeak(UserUtil.getErrorString(checkoutTimeCardOrderResultBean.code) + "计次失败");
                                mActivity.cancelPay();
                            }
                        } else {
                            mActivity.hideLoadingDialog();
                            mActivity.toastAndSpeak("计次失败,服务器返回数据为空。");
                            mActivity.cancelPay();
                        }
                    }

                    @Override
                    public void onError(final Exception error) {
                        // A failed call hides the dialog, speaks the exception's message and
                        // cancels the payment.
                        mActivity.hideLoadingDialog();
                        mActivity.toastAndSpeak(error.getMessage());
                        mActivity.cancelPay();
                    }
                });
    }

    //计次卡核次
    public void verifyTimeCardOrder(String code) {
        // Verifies a time-card use from a scanned QR code sent as qrcode; no payment method or
        // amount is sent. Reply handling follows checkoutTimeCardOrder, with its own messages.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("qrcode", code);
        mActivity.showLoadingDialog("支付中");
        APIService.getInstance().verifyTimeCardOrder(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                mActivity.hideLoadingDialog();
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(VerifyTimeCardOrderResultBean.DataBean.class);
                    VerifyTimeCardOrderResultBean verifyTimeCardOrderResultBean = gson.fromJson(result, VerifyTimeCardOrderResultBean.class);
                    // Code 200 with any resultCode other than success is spoken with the server's
                    // resultMsg and cancels the payment.
                    if (verifyTimeCardOrderResultBean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(verifyTimeCardOrderResultBean.data.resultCode, "success")) {
                            mActivity.showPaySuccess(verifyTimeCardOrderResultBean);
                            mActivity.toastAndSpeak("核次成功");
                            mActivity.timer.start();
                        } else {
                            mActivity.toastAndSpeak(verifyTimeCardOrderResultBean.data.resultMsg + "核次失败");
                            mActivity.cancelPay();
                        }
                    } else {
                        mActivity.toastAndSpeak(UserUtil.getErrorString(verifyTimeCardOrderResultBean.code) + "核次失败");
                        mActivity.cancelPay();
                    }
                } else {
                    // A null body cancels the payment like any other failure.
                    mActivity.toastAndSpeak("核次失败,服务器返回数据为空。");
                    mActivity.cancelPay();
                }
            }

            @Override
            public void onError(final Exception error) {
                mActivity.hideLoadingDialog();
                mActivity.toastAndSpeak(error.getMessage());
                mActivity.cancelPay();
            }
        });
    }

    //核销
    public void verifyOrder(String code) {
        // Redeems an order from a scanned QR code, with the same request fields and reply flow as
        // verifyTimeCardOrder but through APIService.verifyOrder and VerifyOrderResultBean.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("qrcode", code);
        mActivity.showLoadingDialog("支付中");
        APIService.getInstance().verifyOrder(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                mActivity.hideLoadingDialog();
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(VerifyOrderResultBean.DataBean.class);
                    VerifyOrderResultBean verifyOrderResultBean = gson.fromJson(result, VerifyOrderResultBean.class);
                    // Success shows the result and starts timer; every other case speaks a message
                    // and cancels the payment.
                    if (verifyOrderResultBean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(verifyOrderResultBean.data.resultCode, "success")) {
                            mActivity.showPaySuccess(verifyOrderResultBean);
                            mActivity.toastAndSpeak("核销成功");
                            mActivity.timer.start();
                        } else {
                            mActivity.toastAndSpeak(verifyOrderResultBean.data.resultMsg + "核销失败");
                            mActivity.cancelPay();
                        }
                    } else {
                        mActivity.toastAndSpeak(UserUtil.getErrorString(verifyOrderResultBean.code) + "核销失败");
                        mActivity.cancelPay();
                    }
                } else {
                    mActivity.toastAndSpeak("核销失败，服务器返回数据为空。");
                    mActivity.cancelPay();
                }
            }

            @Override
            public void onError(final Exception error) {
                mActivity.hideLoadingDialog();
                mActivity.toastAndSpeak(error.getMessage());
                mActivity.cancelPay();
            }
        });
    }

    //获取系统餐段信息
    public void getBusinessHoursOption() {
        // Fetches the meal-period options. The parsed reply is stored on
        // mActivity.businessHoursOptionResultBean before its code is checked, so the field holds
        // the latest reply even when that reply reports a failure.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        APIService.getInstance().getBusinessHoursOption(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    // A plain Gson is used here, not one from HttpUtil.initGosn as in the other
                    // methods.
                    Gson gson = new Gson();
                    mActivity.businessHoursOptionResultBean = gson.fromJson(result, BusinessHoursOptionResultBean.class);
                    if (mActivity.businessHoursOptionResultBean.code == 200) {
                        if (StringUtils.equalsIgnoreCase(mActivity.businessHoursOptionResultBean.data.resultCode, "success")) {
                            // On success the current settingBean is cleared before MainActivity
                            // continues with the new options.
                            mActivity.settingBean = null;
                            mActivity.getBusinessHoursOptionItem();
                        } else {
                            ToastUtils.showShort("获取餐段信息失败，" + mActivity.businessHoursOptionResultBean.data.resultMsg);
                            mActivity.getBusinessHoursOptionFail();
                        }
                    } else {
                        // A non-200 reply shows the top-level message field rather than
                        // data.resultMsg.
                        ToastUtils.showShort("获取餐段信息失败，" + mActivity.businessHoursOptionResultBean.message);
                        mActivity.getBusinessHoursOptionFail();
                    }
                } else {
                    ToastUtils.showShort("获取餐段信息失败");
                    mActivity.getBusinessHoursOptionFail();
                }
            }

            @Override
            public void onError(final Exception error) {
                // A failed request shows only a long toast with the exception's message.
                ToastUtils.showLong("获取餐段信息失败," + error.getMessage());
            }
        });
    }

    /**
     * Loads all products page by page, 200 per page, into serialPortService.productsBeanList. Page
     * 1 clears the list first; each reply appends its products and, while the list holds fewer
     * than data.total, requests page + 1. For a total of 450, pages 1, 2 and 3 add 200, 200 and 50
     * items and the chain stops at 450.
     */
    public void getProducts(int page) {
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("current_page", String.valueOf(page));
        // The page size is fixed at 200 and sent as a string with the page number.
        builder.add("page_size", String.valueOf(200));
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        APIService.getInstance().getProducts(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(DishBean.DataBean.class);
                    DishBean dishBean = gson.fromJson(result, DishBean.class);
                    if (dishBean.code == 200) {
                        // A null products list counts as failure even when the code is 200.
                        if (dishBean.data.products != null) {
                            if (page == 1) {
                                mActivity.serialPortService.productsBeanList.clear();
                            }
                            mActivity.serialPortService.productsBeanList.addAll(dishBean.data.products);
                            // The next page is requested from inside this callback, so pages load
                            // one after another and never in parallel; the stop test compares the
                            // accumulated list size with total rather than counting pages.
                            if (mActivity.serialPortService.productsBeanList.size() < dishBean.data.total) {
                                getProducts(page + 1);
                            }
                        } else {
                            mActivity.toastAndSpeak(dishBean.data.resultMsg + "获取菜品数据失败");
                            mActivity.cancelPay();
                        }
                    } else {
                        mActivity.toastAndSpeak(UserUtil.getErrorString(dishBean.code) + "获取菜品数据失败");
                        mActivity.cancelPay();
                    }
                } else {
                    // A null body is only spoken; the list keeps whatever pages were already
                    // loaded.
                    mActivity.toastAndSpeak("服务器返回菜品数据为空");
                }
            }

            @Override
            public void onError(final Exception error) {
                // A failed page request stops the chain, so the list keeps only the pages loaded
                // before it.
                mActivity.toastAndSpeak(error.getMessage());
                mActivity.cancelPay();
            }
        });
    }

    //查询对应餐盘信息
    public void queryTrayBindInfo() {
        // Looks up the order bound to the tray whose id is in mActivity.cardId. removeOrderItem
        // and cancelScaleOrder call this after a change so that cardBean and dishList come again
        // from the server.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        builder.add("tray_uid", mActivity.cardId);
        mActivity.showLoadingDialog("加载中");
        APIService.getInstance().queryTrayBindInfo(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                mActivity.hideLoadingDialog();
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(CardBean.DataBean.class);
                    // cardBean is replaced by every parsed reply, even a non-200 one, and the tray
                    // methods below check it before sending.
                    mActivity.cardBean = gson.fromJson(result, CardBean.class);
                    if (mActivity.cardBean.code == 200) {
                        // dishList is cleared even when no order is bound, so an empty tray shows
                        // no dishes; reloadWeightDish runs in both cases.
                        mActivity.dishList.clear();
                        if (mActivity.cardBean.data.bindOrder != null) {
                            mActivity.dishList.addAll(mActivity.cardBean.data.bindOrder.item);
                        }
                        mActivity.reloadWeightDish();
                    } else {
                        // A non-200 code speaks a fixed message and leaves dishList unchanged.
                        mActivity.toastAndSpeak("餐盘未取餐");
                    }
                } else {
                    mActivity.toastAndSpeak("餐盘信息为空");
                }
            }

            @Override
            public void onError(final Exception error) {
                mActivity.hideLoadingDialog();
                mActivity.toastAndSpeak(error.getMessage());
            }
        });
    }

    //移除现有餐盘单个菜品
    public void removeOrderItem(CardBean.DataBean.BindOrderBean.ItemBean dishModel) {
        // Runs only when a tray order is loaded in cardBean; otherwise nothing is sent. It removes
        // one item, identified by the tray order id and the item id, and on success reloads the
        // whole tray with queryTrayBindInfo instead of editing dishList locally.
        if (mActivity.cardBean != null && mActivity.cardBean.data.bindOrder != null) {
            APIService.getInstance().init();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("token", UserUtil.getUser().data.token);
            builder.add("order_id", String.valueOf(mActivity.cardBean.data.bindOrder.id));
            builder.add("order_item_id", String.valueOf(dishModel.id));
            APIService.getInstance().removeOrderItem(builder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        Gson gson = HttpUtil.getInstance().initGosn(CardBean.DataBean.class);
                        // The reply is parsed as a CardBean, but only its code and data.returnMsg
                        // are read.
                        CardBean removeResult = gson.fromJson(result, CardBean.class);
                        if (removeResult.code == 200) {
                            queryTrayBindInfo();
                        } else {
                            mActivity.toastAndSpeak(removeResult.data.returnMsg + "移除菜品失败");
                        }
                    } else {
                        // With no body, the error text is built from the code of the stored tray
                        // lookup, not from this request.
                        mActivity.toastAndSpeak(UserUtil.getErrorString(mActivity.cardBean.code) + "移除菜品失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    mActivity.toastAndSpeak(error.getMessage());
                }
            });
        }
    }

    //修改现有餐盘总价
    public void modifyOrderAmount(String amount) {
        // Same guard as removeOrderItem. On code 200 the new total is written into the local
        // bindOrder.total_amount without querying the tray again, then reloadWeightDish redraws.
        // amount must parse as a double, e.g. "12.50" becomes 12.5, or Double.valueOf throws
        // NumberFormatException inside the callback.
        if (mActivity.cardBean != null && mActivity.cardBean.data.bindOrder != null) {
            APIService.getInstance().init();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("token", UserUtil.getUser().data.token);
            builder.add("order_id", String.valueOf(mActivity.cardBean.data.bindOrder.id));
            builder.add("amount", amount);
            APIService.getInstance().modifyOrderAmount(builder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    if (result != null) {
                        // initGosn is passed BaseResultBean itself here, not a nested data class.
                        Gson gson = HttpUtil.getInstance().initGosn(BaseResultBean.class);
                        BaseResultBean baseResultBean = gson.fromJson(result, BaseResultBean.class);
                        if (baseResultBean.code == 200) {
                            mActivity.cardBean.data.bindOrder.total_amount = Double.valueOf(amount);
                            mActivity.reloadWeightDish();
                        } else {
                            mActivity.toastAndSpeak(baseResultBean.message + "修改总价失败");
                        }
                    } else {
                        mActivity.toastAndSpeak(UserUtil.getErrorString(mActivity.cardBean.code) + "修改总价失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    mActivity.toastAndSpeak(error.getMessage());
                }
            });
        }
    }

    //联机支付
    public void unionPayScaleOrder(String payCode, String payment) {
        // Pays the loaded tray order with a scanned pay code and payment method. The reply is
        // handled as in charging, except that USERPAYING stores the tray order id as mOrderNo,
        // which queryScaleOrderPayStatus later sends as order_id.
        if (mActivity.cardBean != null && mActivity.cardBean.data.bindOrder != null) {
            APIService.getInstance().init();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("token", UserUtil.getUser().data.token);
            builder.add("appid", UserUtil.getUser().data.outlet.appid);
            builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
            builder.add("order_id", String.valueOf(mActivity.cardBean.data.bindOrder.id));
            builder.add("card_no", payCode);
            builder.add("payment", payment);
            mActivity.showLoadingDialog("支付中");
            APIService.getInstance().unionPayScaleOrder(builder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    mActivity.hideLoadingDialog();
                    if (result != null) {
                        Gson gson = HttpUtil.getInstance().initGosn(PayResultBean.DataBean.class);
                        PayResultBean payResultBean = gson.fromJson(result, PayResultBean.class);
                        if (payResultBean.code == 200) {
                            if (StringUtils.equalsIgnoreCase(payResultBean.data.resultCode, "success")) {
                                mActivity.processPayResultTips(mActivity.isSpeakMoney, payResultBean.data.totalAmount, payResultBean.data.payment);
                                mActivity.showPaySuccess(payResultBean);
                                mActivity.timer.start();
                            } else if (StringUtils.equalsIgnoreCase(payResultBean.data.resultCode, "USERPAYING")) {
                                // The reply's orderNo only has to be non-empty here; the value
                                // itself is not stored.
                                if (!StringUtils.isEmpty(payResultBean.data.orderNo)) {
                                    mActivity.payTimer.start();
                                    // mOrderNo takes the tray order id rather than
                                    // payResultBean.data.orderNo, matching the order_id field the
                                    // tray status query sends.
                                    mActivity.mOrderNo = String.valueOf(mActivity.cardBean.data.bindOrder.id);
                                    mActivity.mPayResultBean = payResultBean;
                                } else {
                                    mActivity.toastAndSpeak("支付失败,订单号为空");
                                    mActivity.cancelPay();
                                }
                            } else {
                                // Only this failure branch clears the serial port list in mode 3.
                                if (mActivity.mConsumeMode == 3) {
                                    mActivity.serialPortService.lastClear();
                                }
                                mActivity.toastAndSpeak(payResultBean.data.resultMsg);
                                mActivity.cancelPay();
                            }
                        } else {
                            // For a non-200 code, the reply's message is spoken and the payment is
                            // cancelled, so the next card can pay.
                            mActivity.toastAndSpeak(payResultBean.message + "支付失败");
                            mActivity.cancelPay();
                        }
                    } else {
                        // With no body, the error text is built from the code of the stored tray
                        // lookup, not from this request.
                        mActivity.toastAndSpeak(UserUtil.getErrorString(mActivity.cardBean.code) + "支付失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    mActivity.hideLoadingDialog();
                    mActivity.toastAndSpeak(error.getMessage());
                }
            });
        }
    }

    //查询餐盘订单支付状态
    public void queryScaleOrderPayStatus(String orderNo, boolean isLastSearch) {
        // Polls the payment status of a tray order, with orderNo sent as order_id. It follows
        // querySaleOrderTradeStaus, including the isLastSearch rules for clearing mOrderNo and
        // mPayResultBean, but has no serial port steps for consume mode 3.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("order_id", orderNo);
        APIService.getInstance().queryScaleOrderPayStatus(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                // keep the pending pay result, it is cleared below on the last query
                PayResultBean payResultBean = mActivity.mPayResultBean;
                if (isLastSearch) {
                    mActivity.mOrderNo = "";
                    mActivity.mPayResultBean = null;
                }
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(OrderTradeStausBean.DataBean.class);
                    OrderTradeStausBean bean = gson.fromJson(result, OrderTradeStausBean.class);
                    if (bean.code == 200) {
                        // Success reads amount and payment from the stored reply that
                        // unionPayScaleOrder saved, so that reply must be present at this point.
                        if (StringUtils.equalsIgnoreCase(bean.data.tradeStatus, "success")) {
                            mActivity.processPayResultTips(mActivity.isSpeakMoney,
                                    payResultBean.data.totalAmount, payResultBean.data.payment);
                            mActivity.showPaySuccess(payResultBean);
                            mActivity.payTimer.cancel();
                            mActivity.loadingPopup.dismiss();
                            mActivity.timer.start();
                        } else if (StringUtils.equalsIgnoreCase(bean.data.tradeStatus, "USERPAYING")) {
                            // Still pending: only the last search gives up; earlier searches leave
                            // payTimer running for the next poll.
                            if (isLastSearch) {
                                mActivity.toastAndSpeak(bean.data.resultMsg);
                                mActivity.payTimer.cancel();
                                mActivity.loadingPopup.dismiss();
                                mActivity.cancelPay();
                            }
                        } else {
                            // Any other status ends the payment at once, even on an intermediate
                            // search.
                            mActivity.toastAndSpeak(bean.data.resultMsg);
                            mActivity.payTimer.cancel();
                            mActivity.loadingPopup.dismiss();
                            mActivity.cancelPay();
                        }
                    } else {
                        // A non-200 code also ends polling whatever isLastSearch is.
                        mActivity.toastAndSpeak(UserUtil.getErrorString(bean.code) + "支付失败");
                        mActivity.payTimer.cancel();
                        mActivity.loadingPopup.dismiss();
                        mActivity.cancelPay();
                    }
                } else {
                    // An empty reply counts as a failed query.
                    onError(new Exception("支付失败，服务器返回数据为空"));
                }
            }

            @Override
            public void onError(final Exception error) {
                // Errors on intermediate searches are ignored so the next poll can retry; the
                // null-body path in onResult also ends here.
                if (isLastSearch) {
                    mActivity.mOrderNo = "";
                    mActivity.mPayResultBean = null;
                    mActivity.payTimer.cancel();
                    mActivity.loadingPopup.dismiss();
                    mActivity.cancelPay();
                    mActivity.toastAndSpeak(error.getMessage());
                }
            }
        });
    }

    //取消餐盘订单
    public void cancelScaleOrder() {
        // Cancels the loaded tray order and, on code 200, reloads the tray with queryTrayBindInfo
        // so that cardBean and dishList match the server.
        if (mActivity.cardBean != null && mActivity.cardBean.data.bindOrder != null) {
            APIService.getInstance().init();
            FormBody.Builder builder = new FormBody.Builder();
            builder.add("appid", UserUtil.getUser().data.outlet.appid);
            builder.add("token", UserUtil.getUser().data.token);
            builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
            builder.add("order_id", String.valueOf(mActivity.cardBean.data.bindOrder.id));
            mActivity.showLoadingDialog("处理中");
            APIService.getInstance().cancelScaleOrder(builder, new OnTXResultListener<String>() {
                @Override
                public void onResult(String result) {
                    mActivity.hideLoadingDialog();
                    Gson gson = HttpUtil.getInstance().initGosn(BaseResultBean.class);
                    // Unlike the other callbacks this one parses before testing for null: Gson's
                    // fromJson returns null for a null string, and the null bean is caught by the
                    // check below.
                    BaseResultBean resultBean = gson.fromJson(result, BaseResultBean.class);
                    if (resultBean != null && resultBean.code == 200) {
                        queryTrayBindInfo();
                    } else {
                        // The message falls back to a fixed text when there was no reply bean to
                        // read.
                        mActivity.toastAndSpeak((resultBean != null ? resultBean.message : "服务器返回数据为空") + "取消订单失败");
                    }
                }

                @Override
                public void onError(final Exception error) {
                    mActivity.hideLoadingDialog();
                    mActivity.toastAndSpeak(error.getMessage());
                }
            });
        }
    }

    //授权码查询用户信息
    public void getCustomerByAuthCode(String code) {
        // Resolves an auth code to a customer record and starts a payment for that customer
        // through mActivity.requestPayment; every failure speaks a message and cancels the
        // payment.
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("code", code);
        mActivity.showLoadingDialog("支付中");
        APIService.getInstance().getCustomerByAuthCode(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                mActivity.hideLoadingDialog();
                if (result != null) {
                    Gson gson = HttpUtil.getInstance().initGosn(AlipyFaceBean.DataBean.class);
                    AlipyFaceBean alipyFaceBean = gson.fromJson(result, AlipyFaceBean.class);
                    if (alipyFaceBean.code == 200) {
                        // Code 200 with a null customer counts as not found, and the server's
                        // resultMsg is spoken.
                        if (alipyFaceBean.data.customer != null) {
                            // The customer was found, so the payment method becomes 2. The phone
                            // number is preferred, and the customer number is used when the phone
                            // number is empty or missing. The second argument, 1 or 2, tells
                            // requestPayment which of the two it gets.
                            mActivity.paymentMethod = 2;
                            if (!StringUtils.isEmpty(alipyFaceBean.data.customer.phone_number)) {
                                mActivity.requestPayment(alipyFaceBean.data.customer.phone_number, 1);
                            } else {
                                mActivity.requestPayment(alipyFaceBean.data.customer.customer_sn, 2);
                            }
                        } else {
                            mActivity.toastAndSpeak(alipyFaceBean.data.resultMsg + "获取用户信息失败");
                            mActivity.cancelPay();
                        }
                    } else {
                        // A non-200 code is turned into text by UserUtil.getErrorString.
                        mActivity.toastAndSpeak(UserUtil.getErrorString(alipyFaceBean.code) + "获取用户信息失败");
                        mActivity.cancelPay();
                    }
                } else {
                    mActivity.toastAndSpeak("服务器返回用户信息为空");
                    mActivity.cancelPay();
                }
            }

            @Override
            public void onError(final Exception error) {
                mActivity.hideLoadingDialog();
                mActivity.toastAndSpeak(error.getMessage());
                mActivity.cancelPay();
            }
        });
    }

    /**
     * Searches the face in bitmap against the face group named by the outlet's appid, sending the
     * image as BASE64 text built by baiduService. It uses OnResultListener with FaceException, and
     * does not call init() first.
     */
    public void searchFace(Bitmap bitmap) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("image_type", "BASE64");
        params.put("group_id_list", UserUtil.getUser().data.outlet.appid);
        params.put("image", mActivity.baiduService.faceBitmapBase64(bitmap));
        APIService.getInstance().searchFace(params, new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    Gson gson = new Gson();
                    // Any non-null body is stored and passed on to startPay; no code or match
                    // check is made here.
                    mActivity.faceBean = gson.fromJson(result, FaceBean.class);
                    mActivity.startPay();
                } else {
                    // A null reply restarts baiduTimer without speaking anything.
                    mActivity.baiduTimer.start();
                }
            }

            @Override
            public void onError(final FaceException error) {
                // baiduTimer is restarted and the countdown finished before the null check, so
                // even a null error resets them; only the spoken message needs a non-null error.
                mActivity.baiduTimer.start();
                mActivity.doCountDownFinish();
                if (error == null) {
                    return;
                }
                mActivity.toastAndSpeak(error.getErrorMessage());
            }
        });
    }
}
