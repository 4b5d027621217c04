/*
 * Stand-in server (stubs/server): the shapes of seed.json, the data the stand-in shop backend,
 * face cloud and version file start from. Field names are the seed file's keys; money is in yuan.
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Seed {
    Outlet outlet;
    int token_ttl_minutes = 720;
    List<Employee> employees = new ArrayList<>();
    CmSetting cm_setting;
    RefundSetting refund_setting = new RefundSetting();
    List<Period> business_hours = new ArrayList<>();
    List<Category> categories = new ArrayList<>();
    List<Product> products = new ArrayList<>();
    Gen generate_products;
    List<Member> members = new ArrayList<>();
    List<PayCode> paycodes = new ArrayList<>();
    List<AuthCode> authcodes = new ArrayList<>();
    List<TimeCard> time_cards = new ArrayList<>();
    List<TcQr> time_card_qrcodes = new ArrayList<>();
    List<PreOrder> preorders = new ArrayList<>();
    List<Tray> trays = new ArrayList<>();
    List<HistOrder> orders = new ArrayList<>();
    List<FaceSeed> faces = new ArrayList<>();
    Baidu baidu = new Baidu();
    Version version;

    static Seed load(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(r, Seed.class);
        }
    }

    static final class Outlet { String appid, outlet_name; int outlet_id; }

    static final class Employee { String employee_id, employee_name, username, password; }

    static final class CmSetting { String consume_mode; int pay_mode, verify_enabled; }

    static final class RefundSetting { int password; String refund_password = ""; }

    static final class Period { int dining_period; String name, start_date, end_date; double amount; boolean open = true; }

    static final class Category { int category_id; String category_name; }

    static final class Product {
        int product_id, category_id;
        String product_name, unit = "份";
        double price;
        List<String> uids = new ArrayList<>();
    }

    /** count products named String.format(name, n), prices cycling price + k * price_step. */
    static final class Gen { int count, first_id, category_id, price_steps = 1; String name, unit = "份"; double price, price_step; }

    static final class Member {
        int customer_id;
        String customer_sn, customer_name, card_no = "", phone_number = "", user_id = "", create_date = "";
        double cash, subsidy;
        transient long cashC, subsidyC;
    }

    /** A pay code (WeChat/Alipay style): polls = status queries before it settles, 0 at once, -1 never. */
    static final class PayCode { String code, payment, owner = ""; double wallet; int polls; transient long walletC; }

    static final class AuthCode { String code, customer_sn; }

    static final class TimeCard { String customer_sn, card_name; int remaining; }

    static final class TcQr { String qrcode, customer_sn; transient boolean used; }

    static final class Item { int product_id; double qty; }

    static final class PreOrder { String qrcode, customer_sn; List<Item> items = new ArrayList<>(); transient boolean verified; }

    static final class Tray { String uid, bound_to; List<Item> items; }

    static final class HistOrder { String customer_sn, paycode, employee_id, payment; double amount, refunded; int minutes_ago; }

    static final class FaceSeed { String group, user_id, user_info = "", image; }

    static final class Baidu { String client_id = "", client_secret = ""; }

    static final class Version { int versionCode; String versionName, description, create_time, apk; }
}
