/*
 * Lets staff link RFID-style tags to products, and unlink them, using a serial tag reader. On
 * creation it loads product categories and all products from the server. It then filters the
 * product grid locally by category, by bound or unbound state, and by search text. Reads from the
 * reader go into tagList. The mode in bind_type decides where each batch of reads goes: to
 * sortDishTag and updateProductUids, which bind new tags to the chosen product, or to
 * delProductUids, which unbinds them. Shared lists hold the tags read, the tags already bound to
 * the chosen product, and the tags unbound so far in the current batch.
 */
package com.baidu.idl.main.facesdk.activity.gate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import android_serialport_api.SerialPortFinder;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.baidu.idl.main.facesdk.adapter.DishCategoryAdapter;
import com.baidu.idl.main.facesdk.adapter.DishListAdapter;
import com.baidu.idl.main.facesdk.gatelibrary.R;
import com.baidu.idl.main.facesdk.listener.OnRecyclerViewItemClickListener;
import com.baidu.idl.main.facesdk.net.OnTXResultListener;
import com.baidu.idl.main.facesdk.net.manager.APIService;
import com.baidu.idl.main.facesdk.net.model.CategoriesResultBean;
import com.baidu.idl.main.facesdk.net.model.DishBean;
import com.baidu.idl.main.facesdk.net.utils.HttpUtil;
import com.baidu.idl.main.facesdk.net.utils.UserUtil;
import com.baidu.idl.main.facesdk.utils.CRCUtils;
import com.baidu.idl.main.facesdk.view.GridDividerItemDecoration;
import com.blankj.utilcode.util.ToastUtils;
import com.example.datalibrary.GlobalDialogManager;
import com.gyf.immersionbar.ImmersionBar;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

/**
 * Receives both plain view clicks and clicks on items in the two grids; the RecyclerView's id
 * tells the category grid apart from the product grid.
 */
public class BindingTagsActivity extends BaseActivity implements View.OnClickListener, OnRecyclerViewItemClickListener {
    private RecyclerView rlDishCategory; //菜品分类
    private DishCategoryAdapter dishCategoryAdapter; //分类适配器
    private DishListAdapter dishListAdapter; //菜品列表适配器
    private AppCompatTextView tvDishAll,tvDishBind,tvDishUnBind;
    private EditText etDishSearch;  //菜品搜索
    private AppCompatTextView tvUnBind; //解除关联
    private AppCompatTextView tvDishUnbingAll; //批量解绑
    private RecyclerView rlDishList; //菜品列表
    private CategoriesResultBean dishCategoryData; //分类列表数据
    /**
     * Every product fetched from the server across all pages; getDishList filters this list and
     * never changes it.
     */
    private List<DishBean.DataBean.ProductsBean> dishListSeverData;
    /**
     * Products shown in the grid right now; item positions from the product grid index into this
     * list.
     */
    private List<DishBean.DataBean.ProductsBean> dishListData;
    private ConstraintLayout clBindDigLog; //弹出框
    private CategoriesResultBean.DataBean.CategoriesBean categoriesBean; //分类bean
    private DishBean.DataBean.ProductsBean productsBean;
    /**
     * Distinct 16-character tag ids from the current run of reads; cleared after 15 reads or one
     * second with no data.
     */
    private List<String> tagList;
    /**
     * Tags unbound since the current batch-unbind session began; the dialog shows its size, and
     * delProductUids skips these tags.
     */
    private List<String> tagRemoveList;
    /**
     * Tags bound to the selected product, seeded from its uids JSON and grown as binds succeed.
     */
    private List<String> tagAllList;
    private AppCompatTextView tvDishNum;
    /**
     * Filter tab: 1 shows all products, 2 only those with bound tags, 3 only those without.
     */
    private int dish_type;
    private AppCompatImageView ivDelete;
    private AppCompatTextView tvBindTitle;
    private AppCompatTextView tvBindTip;
    private AppCompatTextView tvBindNum;
    private String searchText = "";
    /**
     * Made on the main thread; it runs updateRunnable, which is rescheduled after every read so
     * tagList empties one second after the last one.
     */
    private final Handler handler = new Handler();
    private Runnable updateRunnable;
    private final long DELAY_MILLIS = 1000; // 1秒的延时
    private AppCompatImageView ivBack;
    private AppCompatTextView tvBack;

    /**
     * Counts reads up to 15; at 15 the collected tags are pushed, and the next read starts a new
     * batch.
     */
    private int readCount = 0;  // 串口读取次数
    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;

    private int bind_type = 0; // 0=初始  1=绑定  2=解绑

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before the network calls, because their callbacks write into the
        // adapters and text views it sets up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding_tags);
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.yellow)
                .init();
        mActivity = this;
        dishListSeverData = new ArrayList<>();
        dishListData = new ArrayList<>();
        tagList = new ArrayList<>();
        tagRemoveList = new ArrayList<>();
        tagAllList = new ArrayList<>();
        // Starts on the "all products" tab, matching the highlight set in initView.
        dish_type = 1;

        initView();
        initSerialPort();
        getCategories();
        getProducts(1);
    }

    private void initView(){
        ivBack = findViewById(R.id.iv_back);
        tvBack = findViewById(R.id.tv_back);
        ivDelete = findViewById(R.id.im_bind_delete);
        tvBindTitle = findViewById(R.id.tv_bind_title);
        tvBindTip = findViewById(R.id.tv_bind_left);
        tvBindNum = findViewById(R.id.tv_bind_center_num);
        tvUnBind = findViewById(R.id.tv_un_bind);
        tvDishAll = findViewById(R.id.tv_dish_all); //全部菜品
        tvDishBind = findViewById(R.id.tv_dish_bind); //已关联菜品
        tvDishUnBind = findViewById(R.id.tv_dish_unbind); //未关联菜品
        tvDishUnbingAll = findViewById(R.id.tv_dish_un_bind_all);
        tvDishNum = findViewById(R.id.tv_dish_num);
        etDishSearch = findViewById(R.id.et_search_dish);
        rlDishCategory = findViewById(R.id.rl_dish_category);
        rlDishList = findViewById(R.id.rl_dish_list);
        clBindDigLog = findViewById(R.id.cl_bind_diolog);

        //绑定菜品分类
        GridLayoutManager mLayoutManager = new GridLayoutManager(mActivity, 6);
        GridDividerItemDecoration divider = new GridDividerItemDecoration(5);
        rlDishCategory.addItemDecoration(divider);
        rlDishCategory.setLayoutManager(mLayoutManager);
        dishCategoryAdapter = new DishCategoryAdapter();
        rlDishCategory.setAdapter(dishCategoryAdapter);
        dishCategoryAdapter.setRecyclerView(rlDishCategory);
        dishCategoryAdapter.setRecyclerViewItemClickListener(this);

        //绑定商品列表
        GridLayoutManager dishMLayoutManager = new GridLayoutManager(mActivity, 2);
        GridDividerItemDecoration dishDivider = new GridDividerItemDecoration(10);
        rlDishList.addItemDecoration(dishDivider);
        rlDishList.setLayoutManager(dishMLayoutManager);
        dishListAdapter = new DishListAdapter();
        rlDishList.setAdapter(dishListAdapter);
        dishListAdapter.setRecyclerView(rlDishList);
        dishListAdapter.setRecyclerViewItemClickListener(this);

        ivBack.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
        tvUnBind.setOnClickListener(this);
        tvDishAll.setOnClickListener(this);
        tvDishBind.setOnClickListener(this);
        tvDishUnBind.setOnClickListener(this);
        tvDishUnbingAll.setOnClickListener(this);
        clBindDigLog.setOnClickListener(this);
        // The search field starts unfocusable, so the first tap is a click handled in onClick and
        // not an edit; onClick makes it editable, and Enter makes it unfocusable again.
        etDishSearch.setFocusable(false);
        etDishSearch.setFocusableInTouchMode(false);
        etDishSearch.setOnClickListener(this);
        creaetTextChanged();

        // Gold marks the active filter tab and the light shade marks the others; the three tab
        // branches in onClick keep this scheme.
        tvDishAll.setBackgroundColor(Color.rgb(255, 215, 0)); //金黄色背景
        tvDishBind.setBackgroundColor(Color.rgb(255, 240, 210)); //浅色背景
        tvDishUnBind.setBackgroundColor(Color.rgb(255, 240, 210)); //浅色背景
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Back arrow only closes this screen, while the text back button returns to MainActivity.
        if( view.getId() == R.id.iv_back ) finish();
        else if( view.getId() == R.id.tv_back ) {
            // FLAG_ACTIVITY_CLEAR_TOP clears the screens above an existing MainActivity;
            // check_consume is passed as false to it.
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.putExtra("check_consume", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if( view.getId() == R.id.im_bind_delete ) {
            // Closing the dialog returns to mode 0, so later reads are collected but neither bound
            // nor unbound.
            bind_type = 0;
            clBindDigLog.setVisibility(View.GONE);
            reloadTvDishUnbingAll();
        } else if( view.getId() == R.id.tv_dish_all ) {
            dish_type = 1;
            tvDishAll.setBackgroundColor(Color.rgb(255, 215, 0));
            tvDishBind.setBackgroundColor(Color.rgb(255, 240, 210));
            tvDishUnBind.setBackgroundColor(Color.rgb(255, 240, 210));
            // Each tab sets dish_type and refilters the already loaded products; no request goes
            // to the server.
            getDishList();
        } else if( view.getId() == R.id.tv_dish_bind ) {
            dish_type = 2;
            tvDishAll.setBackgroundColor(Color.rgb(255, 240, 210));
            tvDishBind.setBackgroundColor(Color.rgb(255, 215, 0));
            tvDishUnBind.setBackgroundColor(Color.rgb(255, 240, 210));
            getDishList();
        } else if( view.getId() == R.id.tv_dish_unbind ) {
            dish_type = 3;
            tvDishAll.setBackgroundColor(Color.rgb(255, 240, 210));
            tvDishBind.setBackgroundColor(Color.rgb(255, 240, 210));
            tvDishUnBind.setBackgroundColor(Color.rgb(255, 215, 0));
            getDishList();
        } else if( view.getId() == R.id.et_search_dish ) {
            // Tapping clears the old query.
            etDishSearch.setText("");
            etDishSearch.setFocusable(true);
            etDishSearch.setFocusableInTouchMode(true);
            etDishSearch.requestFocus();
            etDishSearch.requestFocusFromTouch();
        } else if( view.getId() == R.id.tv_dish_un_bind_all ) {
            // Acts as a toggle: in unbind mode it cancels back to mode 0, and otherwise it needs
            // at least one tag on the reader before it offers to enter unbind mode.
            if (bind_type == 2) {
                bind_type = 0;
                reloadTvDishUnbingAll();
            } else {
                if (!tagList.isEmpty()) {
                    new XPopup.Builder(mActivity).popupWidth(300).asConfirm("提示", "确定要批量解除关联吗?", new OnConfirmListener() {
                        @SuppressLint("SetTextI18n")
                        @Override
                        public void onConfirm() {
                            bind_type = 2;
                            // Clearing tagRemoveList restarts the count, so the dialog's number
                            // shows only tags unbound in this session.
                            tagRemoveList.clear();
                            reloadTvDishUnbingAll();
                            tvBindTitle.setText("解除标签");
                            tvBindTip.setText("已解除");
                            tvBindNum.setText(String.valueOf(tagRemoveList.size()));
                            clBindDigLog.setVisibility(View.VISIBLE);
                            toastAndSpeak("请将标签放于智盘上读取");
                        }
                    }).show();
                } else toastAndSpeak("请放入标签");
            }
        } else if( view.getId() == R.id.tv_un_bind ) {
            // Single unbind needs exactly one tag on the reader; with zero or several tags it only
            // prompts.
            if (tagList.size() == 1) {
                new XPopup.Builder(mActivity).popupWidth(300).asConfirm("提示", "确定要解除该标签关联吗?", new OnConfirmListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onConfirm() {
                        bind_type = 0;
                        reloadTvDishUnbingAll();
                        // Mode goes back to 0 first, so reads that arrive during the lookup start
                        // no batch unbind.
                        getProductUids(); //查询标签关联的商品信息
                    }
                }).show();
            } else toastAndSpeak("请放入单个标签");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reopens the reader on every resume; if no reader was found earlier it searches again,
        // and if none is found serialHelper stays null and nothing is opened.
        try {
            if (serialHelper != null) serialHelper.open();
            else {
                initSerialPort();
                if (serialHelper != null) serialHelper.open();
            }
        } catch (IOException e) {
            // A failed open is rethrown unchecked, so the activity crashes instead of running
            // without a reader.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The reader stops with the screen, as the main screen's do, or its tags go on being bound.
        if (serialHelper != null) serialHelper.close();
    }

    @Override
    public void OnRecyclerViewItemClick(RecyclerView rv, View view, final int position) {
        int id = rv.getId();
        if (id == R.id.rl_dish_category) { //选择分类
            // Clearing the field fires the TextWatcher, which resets searchText to empty before
            // the refilter.
            etDishSearch.setText("");
            // The selected category persists in categoriesBean; no action shown here resets it to
            // null, so once one is picked the filter stays on a single category.
            categoriesBean = dishCategoryData.data.categories.get(position);
            getDishList();
        } else if (id == R.id.rl_dish_list) { //选择商品
            // Position refers to the filtered dishListData, not the full server list.
            productsBean = dishListData.get(position);
            new XPopup.Builder(mActivity).popupWidth(300).asConfirm("提示", String.format("确定要关联商品(%s)吗?", productsBean.product_name), new OnConfirmListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onConfirm() {
                    bind_type = 1;
                    tagAllList.clear();
                    // uids holds the product's tags as a JSON array string; two characters or
                    // fewer, as in "[]", is taken as no tags, and tagAllList stays the empty list
                    // just cleared.
                    if (productsBean.uids.length() > 2) tagAllList = JSON.parseArray(CRCUtils.stringRemoveN(productsBean.uids), String.class);
                    tvBindTitle.setText("关联标签");
                    tvBindTip.setText("已关联");
                    tvBindNum.setText(String.valueOf(tagAllList.size()));
                    clBindDigLog.setVisibility(View.VISIBLE);
                    toastAndSpeak("请将标签放于智盘上读取");
                }
            }).show();
        }
    }

    //搜索框监听事件
    private void creaetTextChanged() {
        etDishSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only records the text; the list is refiltered when Enter is pressed, on a tab or
                // category click, or whenever getDishList runs.
                searchText = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        etDishSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Handling only ACTION_DOWN keeps one Enter press from refiltering twice;
                // returning true consumes the key so the field gets no newline.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        etDishSearch.setFocusable(false);
                        etDishSearch.setFocusableInTouchMode(false);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        getDishList();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    //筛选商品数据
    private void getDishList() {
        // Two passes: first limit to the selected category, or take all products if none is
        // picked, then apply the tab and the substring search. Example: category 3 and tab 3 with
        // search "rice" keeps products in category 3 whose name contains "rice" and whose uids is
        // "[]" or shorter.
        dishListData.clear();
        List<DishBean.DataBean.ProductsBean> categoryDishes = new ArrayList<>();
        if (categoriesBean != null) {
            for (DishBean.DataBean.ProductsBean p : dishListSeverData) {
                if (p.category_id == categoriesBean.category_id) categoryDishes.add(p);
            }
        } else categoryDishes.addAll(dishListSeverData);
        for (DishBean.DataBean.ProductsBean p : categoryDishes) {
            if (dish_type == 2) { //已关联
                if (p.product_name.contains(searchText) && p.uids.length() > 2) dishListData.add(p);
            } else if (dish_type == 3) { //未关联
                if (p.product_name.contains(searchText) && p.uids.length() <= 2) dishListData.add(p);
            } else {
                if (p.product_name.contains(searchText)) dishListData.add(p);
            }
        }
        // The same dishListData instance is passed each time, so later clear and add calls change
        // the adapter's data too.
        dishListAdapter.setDataList(dishListData);
        tvDishNum.setText(String.format("当前列表共有%d个商品", dishListData.size()));
    }

    //获取所有菜品分类列表
    private void getCategories() {
        FormBody.Builder builder = new FormBody.Builder();
        // Each request carries appid, token and outlet_id from the stored user; getUser().data
        // must not be null here.
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        APIService.getInstance().init();
        APIService.getInstance().getCategories(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                GlobalDialogManager.getInstance().dismiss2();
                if (result != null) {
                    // code 200 means success; any other code is shown through
                    // UserUtil.getErrorString.
                    dishCategoryData = HttpUtil.getInstance().initGosn(CategoriesResultBean.DataBean.class).fromJson(result, CategoriesResultBean.class);
                    if (dishCategoryData.code == 200) {
                        dishCategoryAdapter.setDataList(dishCategoryData.data.categories);
                    } else ToastUtils.showShort("菜品类目获取失败，" + UserUtil.getErrorString(dishCategoryData.code));
                } else ToastUtils.showShort("菜品类目获取失败");
            }

            @Override
            public void onError(final Exception error) {
                GlobalDialogManager.getInstance().dismiss2();
                ToastUtils.showShort("菜品类目获取失败");
            }
        });
    }

    //获取商品列表信息
    private void getProducts(final int pageNum) {  //pageNum 当前页码
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        // Pages of 200: each success appends and, while fewer than total are held, requests the
        // next page. Example: total 450 fetches pages 1, 2 and 3, holding 200, 400 and then 450.
        builder.add("current_page", String.valueOf(pageNum));
        builder.add("page_size", String.valueOf(200));
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        APIService.getInstance().getProducts(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    DishBean dishData = HttpUtil.getInstance().initGosn(DishBean.DataBean.class).fromJson(result, DishBean.class);
                    if (dishData.code == 200) {
                        if (dishData.data.products != null) {
                            // Page 1 clears the list, so a fresh load starting at page 1 does not
                            // double the data.
                            if (pageNum == 1) dishListSeverData.clear();
                            dishListSeverData.addAll(dishData.data.products);
                            if (dishListSeverData.size() < dishData.data.total) getProducts(pageNum + 1); //获取下一页
                            else {
                                // Only after the last page is the full list copied into the
                                // displayed list; the filter tabs and search are not applied at
                                // this point.
                                dishListData.addAll(dishListSeverData);
                                dishListAdapter.setDataList(dishListData); //更新商品列表
                                tvDishNum.setText(String.format("当前列表共有%d个商品", dishListData.size()));
                            }
                        } else ToastUtils.showShort("获取菜品数据失败，" + dishData.data.resultMsg);
                    } else ToastUtils.showShort("获取菜品数据失败，" + UserUtil.getErrorString(dishData.code));
                } else ToastUtils.showShort("服务器返回菜品数据为空");
            }

            @Override
            public void onError(final Exception error) {
                // Paging stops on the first failed page, and the products already fetched stay
                // unshown.
                ToastUtils.showShort(error.getMessage());
            }
        });
    }

    //根据标签获取关联的商品信息
    private void getProductUids() {
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        // tagList is sent as a JSON array string; onClick ensures it holds exactly one tag here.
        builder.add("uids", JSON.toJSONString(tagList));
        APIService.getInstance().getProductUids(builder, new OnTXResultListener<String>() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    DishBean dishData = HttpUtil.getInstance().initGosn(DishBean.DataBean.class).fromJson(result, DishBean.class);
                    if (dishData.code == 200) {
                        // The unbind is sent only when the server reports at least one product
                        // linked to the tag.
                        if (!dishData.data.products.isEmpty()) delProductUids();
                        else toastAndSpeak("该标签没有关联商品信息。");
                    } else toastAndSpeak("获取标签信息失败，" + UserUtil.getErrorString(dishData.code));
                } else toastAndSpeak("服务器返回数据为空");
            }

            @Override
            public void onError(final Exception error) {
                toastAndSpeak(error.getMessage());
            }
        });
    }

    //解除菜品与标签对应关系
    private void delProductUids() {
        // Tags already unbound this session are dropped from tagList so they are not sent again.
        for (String s : tagRemoveList) {
            // tagList is changed in place, so these tags are also dropped from the current run of
            // reads.
            tagList.remove(s);
        }
        // A copy is sent and kept for the callback, because tagList may be cleared by the reader
        // or the one-second timer before the response arrives.
        List<String> unbindList = new ArrayList<>(tagList);
        if (unbindList.isEmpty()) return;
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        builder.add("uids", JSON.toJSONString(unbindList));
        APIService.getInstance().delProductUids(builder, new OnTXResultListener<String>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResult(String result) {
                if (result != null) {
                    DishBean dishData = HttpUtil.getInstance().initGosn(DishBean.DataBean.class).fromJson(result, DishBean.class);
                    if (dishData.code == 200) {
                        // The dialog count rises only on success; failed tags stay out of
                        // tagRemoveList, so the next batch of reads sends them again.
                        tagRemoveList.addAll(unbindList);
                        tvBindNum.setText(String.valueOf(tagRemoveList.size()));
                    } else toastAndSpeak("解除成功失败，" + UserUtil.getErrorString(dishData.code));
                } else toastAndSpeak("服务器返回数据为空");
            }

            @Override
            public void onError(final Exception error) {
                toastAndSpeak(error.getMessage());
            }
        });
    }

    //绑定菜品与标签对应关系
    private void updateProductUids(final List<String> insertList) {
        // The new tags are added before the request, so the union can be written back on success;
        // each failure path removes them again.
        tagAllList.addAll(insertList);
        APIService.getInstance().init();
        FormBody.Builder builder = new FormBody.Builder();
        builder.add("token", UserUtil.getUser().data.token);
        builder.add("appid", UserUtil.getUser().data.outlet.appid);
        builder.add("outlet_id", String.valueOf(UserUtil.getUser().data.outlet.outletId));
        builder.add("uids", JSON.toJSONString(insertList));
        builder.add("product_id", String.valueOf(productsBean.product_id));
        APIService.getInstance().updateProductUids(builder, new OnTXResultListener<String>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResult(String result) {
                if (result != null) {
                    DishBean dishData = HttpUtil.getInstance().initGosn(DishBean.DataBean.class).fromJson(result, DishBean.class);
                    if (dishData.code == 200) {
                        // Writing the union back into uids updates the local product, so the bound
                        // and unbound tabs and the next bind dialog reflect it without a reload.
                        productsBean.uids = JSON.toJSONString(tagAllList);
                        tvBindNum.setText(String.valueOf(tagAllList.size()));
                        toastAndSpeak("绑定菜品成功");
                    } else {
                        tagAllList.removeAll(insertList);
                        toastAndSpeak("绑定菜品失败，" + UserUtil.getErrorString(dishData.code));
                    }
                } else {
                    tagAllList.removeAll(insertList);
                    toastAndSpeak("服务器返回数据为空");
                }
            }

            @Override
            public void onError(final Exception error) {
                tagAllList.removeAll(insertList);
                toastAndSpeak(error.getMessage());
            }
        });
    }

    // 串口初始化
    private void initSerialPort() {
        // Uses the first device whose path contains /dev/ttyUSB; with none, serialHelper stays
        // null and only a spoken message is given.
        if (serialPortFinder == null) serialPortFinder = new SerialPortFinder();
        boolean found = false;
        String dataPath = "";
        String[] entryValues = serialPortFinder.getAllDevicesPath();
        for (String entry : entryValues) {
            if (entry.contains("/dev/ttyUSB")) {
                dataPath = entry;
                found = true;
                break;
            }
        }
        if (found) {
            serialHelper = new SerialHelper(dataPath, 38400) {
                @Override
                protected void onDataReceived(final ComBean comBean) {
                    // Serial data is handled on the UI thread, so tagList, readCount and the
                    // handler runnables are only touched there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Reaching 15 here means the previous read finished a batch, so
                                // this read starts a new one. Example: reads 1 to 15 collect and
                                // push tags, and read 16 clears tagList and counts as read 1.
                                if (readCount == 15) { //累计到15次，重新开始记录
                                    tagList.clear();
                                    readCount = 0;
                                }

                                // A 16-character payload is taken as one tag id; anything else is
                                // split on newlines and each piece is checked alone.
                                String val = CRCUtils.stringRemoveR(new String(comBean.bRec, "UTF-8"));
                                String[] stringArray;

                                if (val.length() == 16) {
                                    stringArray = new String[1];
                                    stringArray[0] = val;
                                } else stringArray = val.split("\n");

                                for (String value : stringArray) {
                                    String str = CRCUtils.stringRemoveN(value);
                                    // Only pieces of exactly 16 characters, after stringRemoveN,
                                    // are kept, and duplicates within the batch are dropped.
                                    if (str.length() == 16 && !tagList.contains(str)) tagList.add(str);
                                }

                                readCount += 1;
                                if (readCount == 15) { //累计到15次，推送已读取的标签
                                    // Mode 1 binds to the selected product, mode 2 unbinds, and
                                    // mode 0 collects tags for the buttons without sending
                                    // anything.
                                    if (bind_type == 1) sortDishTag();
                                    else if (bind_type == 2) delProductUids();
                                }

                                //1秒后清空串口消息记录
                                if (updateRunnable != null) handler.removeCallbacks(updateRunnable);
                                updateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the tags but leaves readCount alone, so a batch
                                        // counts reads across such pauses.
                                        tagList.clear();
                                    }
                                };
                                handler.postDelayed(updateRunnable, DELAY_MILLIS);
                            } catch (UnsupportedEncodingException e) {
                                // Rethrown unchecked; UTF-8 support is required on Java platforms,
                                // so this is not expected to run.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                }
            };
            // Port settings: 38400 baud with 8 data bits and 1 stop bit, as the reader uses.
            serialHelper.setDataBits(8);
            serialHelper.setStopBits(1);
            serialHelper.setParity(2);
            serialHelper.setbLoopData(new byte[]{0x7f});
        } else toastAndSpeak("智盘无法连接，请查看线路是否正常。");
    }

    //排除已经绑定的标签
    private void sortDishTag() {
        // Removing already bound tags from tagList itself also keeps them out of later checks
        // until the list is next cleared.
        Iterator<String> iterator = tagList.iterator();
        while (iterator.hasNext()) {
            String str = iterator.next();
            if (tagAllList.contains(str)) iterator.remove();
        }

        List<String> insertList = new ArrayList<>();
        for (String s : tagList) {
            if (!tagAllList.contains(s)) insertList.add(s);
        }
        // Nothing is sent when every tag read is already bound to the product.
        if (!insertList.isEmpty()) updateProductUids(insertList); //绑定所选标签
    }

    private void reloadTvDishUnbingAll() {
        // The label follows the mode, showing the cancel text only while batch unbind (mode 2) is
        // active.
        tvDishUnbingAll.setText( bind_type != 2 ? "批量解绑" : "取消解绑");
    }

}
