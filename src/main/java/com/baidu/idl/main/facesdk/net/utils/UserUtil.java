/*
 * Keeps the logged-in user and the device setting as JSON strings in the default SPUtils store
 * under "user" and "cm_setting". It also builds the Chinese menu lists the screens show. It does
 * this from the stored ints "mode_num" and "mode_value" plus the saved device setting. getModeList
 * reads that setting back through getCmSetting, so the count, pay-count and write-off entries only
 * appear after saveCmSetting has stored matching values. It also maps payment codes and server
 * error codes to display text.
 */
package com.baidu.idl.main.facesdk.net.utils;

import com.baidu.idl.main.facesdk.net.model.CmSettingResultBean;
import com.baidu.idl.main.facesdk.net.model.LoginResultBean;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class UserUtil {

    //保存用户信息
    public static void saveUser(LoginResultBean loginResultBean) {
        Gson gson = new Gson();
        String loginJson = gson.toJson(loginResultBean);
        // Each call replaces the JSON stored earlier under "user".
        SPUtils.getInstance().put("user", loginJson);
    }

    //保存设备配置信息
    public static void saveCmSetting(CmSettingResultBean cmSettingResultBean) {
        Gson gson = new Gson();
        String cmSettingJson = gson.toJson(cmSettingResultBean);
        SPUtils.getInstance().put("cm_setting", cmSettingJson);
    }

    //获取用户信息
    public static LoginResultBean getUser() {
        String user = SPUtils.getInstance().getString("user");
        Gson gson = new Gson();
        // Returns the bean rebuilt from the stored JSON; callers should expect null when no user
        // has been saved, as getModeList does for the setting.
        return gson.fromJson(user, LoginResultBean.class);
    }

    //获取设备配置信息
    public static CmSettingResultBean getCmSetting() {
        String cmSetting = SPUtils.getInstance().getString("cm_setting");
        // Parses with the Gson that HttpUtil.initGosn builds for the DataBean class, not the plain
        // Gson used for the user.
        return HttpUtil.getInstance().initGosn(CmSettingResultBean.DataBean.class).fromJson(cmSetting, CmSettingResultBean.class);
    }

    //获取模式列表
    public static List<String> getModeList() {
        // With nothing stored, mode_num is 1 and mode_value 0, so the smart-tray entry is added.
        int modeNum = SPUtils.getInstance().getInt("mode_num", 1);
        int modeValue = SPUtils.getInstance().getInt("mode_value", 0);
        List<String> list = new ArrayList<>();
        list.add("餐段模式");
        list.add("定额模式");
        list.add("普通模式");
        // For example, modeNum 2 with modeValue 0 adds it, while modeNum 2 with modeValue 1, or
        // modeNum 3, does not.
        if (modeNum == 1 || (modeNum == 2 && modeValue == 0)) {
            list.add("智盘模式");
        }
        //计次模式 consumeMode
        CmSettingResultBean cmSettingResultBean = UserUtil.getCmSetting();
        // With no saved setting, or none of its fields, the three entries below are left out.
        CmSettingResultBean.DataBean.CmSettingBean cmSetting = cmSettingResultBean == null || cmSettingResultBean.data == null
                || cmSettingResultBean.data.cmSetting == null ? new CmSettingResultBean.DataBean.CmSettingBean() : cmSettingResultBean.data.cmSetting;
        // Case-insensitive, so "count" or "Count" also adds the entry.
        if (StringUtils.equalsIgnoreCase(cmSetting.consumeMode, "COUNT")) {
            list.add("计次模式");
        }
        // Comparing from Integer.valueOf(1) keeps a null payMode from throwing; null simply skips
        // the entry.
        if(Integer.valueOf(1).equals(cmSetting.payMode)){
            list.add("核次模式");
        }
        //核销 verifyEnabled
        if(Integer.valueOf(1).equals(cmSetting.verifyEnabled)){
            list.add("核销模式");
        }
        // 减重
        if (modeNum == 1 || (modeNum == 2 && modeValue == 0)) {
            list.add("减重消费模式");
        }
        return list;
    }

    /**
     * Fixed list of two scale modes that does not depend on stored settings.
     */
    public static List<String> getCheckModeList(){
        List<String> list = new ArrayList<>();
        list.add("易创达模式");
        list.add("中崎模式");
        return list;
    }

    //获取功能列表
    public static List<String> getFunList(boolean isLockMode) {
        // Uses the same defaults as getModeList, so both lists agree on smart-tray availability.
        int modeNum = SPUtils.getInstance().getInt("mode_num", 1);
        int modeValue = SPUtils.getInstance().getInt("mode_value", 0);
        List<String> list = new ArrayList<>();
        list.add("收银员签退");
        list.add("会员信息查询");
        list.add("末笔订单查询");
        list.add("消费查询退款");
        list.add("计次查询退款");
        list.add("当班数据汇总");
        list.add("当日数据汇总");
        if (modeNum == 1 || (modeNum == 2 && modeValue == 0)) {
            list.add("智盘标签管理");
        }
        // Lock mode hides the mode-switch entry, so the user can't leave the current mode from
        // this menu.
        if (!isLockMode){
            list.add("模式切换");
        }
        list.add("数据更新");
        list.add("本机信息");
        list.add("系统设置");
        return list;
    }

    public static List<String> getBindFunList() {
        int modeNum = SPUtils.getInstance().getInt("mode_num", 1);
        List<String> list = new ArrayList<>();
        list.add("收银员签退");
        list.add("数据更新");
        list.add("本机信息");
        // Only modeNum 3 hides system settings; the default of 1 shows it.
        if (modeNum != 3) {
            list.add("系统设置");
        }
        return list;
    }

    //获取收银模式列表
    public static List<String> getPayModeList() {
        List<String> list = new ArrayList<>();
        list.add("扫码支付");
        list.add("刷脸支付");
        list.add("刷卡支付");
        list.add("刷脸会员");
        return list;
    }

    /**
     * Codes match case-insensitively, for example "weixin" gives 微信; a null or unknown code gives
     * 其他.
     */
    public static String getPaymentTypeStr(String payment) {
        if (StringUtils.equalsIgnoreCase(payment, "CASH")){
            return "现金";
        }else if (StringUtils.equalsIgnoreCase(payment, "CARD")){
            return "刷卡";
        }else if (StringUtils.equalsIgnoreCase(payment, "COUPON")){
            return "券";
        }else if (StringUtils.equalsIgnoreCase(payment, "BALANCE")){
            return "会员卡";
        }else if (StringUtils.equalsIgnoreCase(payment, "WEIXIN")){
            return "微信";
        }else if (StringUtils.equalsIgnoreCase(payment, "ALIPAY")){
            return "支付宝";
        }else if (StringUtils.equalsIgnoreCase(payment, "BESTPAY")){
            return "翼支付";
        }else if (StringUtils.equalsIgnoreCase(payment, "COMP")){
            return "组合付款";
        }else if (StringUtils.equalsIgnoreCase(payment, "ECPAY")){
            return "因公付";
        }else {
            return "其他";
        }
    }

    /**
     * For example, 5002 gives the cashier-account-missing text, while 4005 and 4011 keep the
     * member-not-found default and any unlisted code, such as 9999, gives an empty string.
     */
    public static String getErrorString(int errCode) {
        String errString = "会员不存在";
        if (errCode == 5002) {
            errString = "收银员帐号不存在";
        }else if (errCode == 5003) {
            errString = "收银员帐号密码错误";
        }else if (errCode == 1502) {
            errString = "商户不存在";
        }else if (errCode == 1503) {
            errString = "商户不匹配，一般是传入的 appid 不是登录的商户";
        }else if (errCode == 8006) {
            errString = "支付方式未配置";
        }else if (errCode == 6203) {
            errString = "菜品信息错误，菜单模式下单时发生，一般是 菜品json 的 key 缺少或有误";
        }else if (errCode == 4005) {
            //保持默认提示
        }else if (errCode == 4001) {
            errString = "会员已存在";
        }else if (errCode == 4902) {
            errString = "会员级别不存在，没有级别，无法建卡";
        }else if (errCode == 4009) {
            errString = "挂失/解除挂失失败";
        }else if (errCode == 4010) {
            errString = "没有余额，没有可退的余额";
        }else if (errCode == 4011) {
            //保持默认提示
        }else if (errCode == 8302) {
            errString = "订单不存在";
        }else if (errCode == 6951) {
            errString = "订单已退款";
        }else if (errCode == 6952) {
            errString = "退款订单，不可撤消";
        }else if (errCode == 6961) {
            errString = "退款金额大于未笔充值金额，属于多笔充值，不支持多笔结算退款";
        }else if (errCode == 2001) {
            errString = "两次获取验证码时间间隔不少于90秒";
        }else if (errCode == 2002) {
            errString = "单手机号，每天获取超3次";
        }else if (errCode == 2003) {
            errString = "单 IP 每天获取超过 10 次";
        }else if (errCode == 2004) {
            errString = "验证超时，有效期为5分钟";
        }else if (errCode == 2005) {
            errString = "短信余额不足";
        }else if (errCode == 2006) {
            errString = "验证码发送失败";
        }else if (errCode == 2007) {
            errString = "验证码错误";
        }else {
            errString = "";
        }
        return errString;
    }

}
