/*
 * Turns tag readings from the first /dev/ttyUSB serial port into a dish list and total price, and
 * does so only in consume mode 3. Each frame is handled on the UI thread: 16-character uids found
 * in productsBeanList go into dishList, and unknown ones go into unBindList. loadDishData runs
 * after every 15 frames, or after one second with no frames. It merges dishList with the manually
 * priced entries in localList into allList, skips uids kept in lastList, and reports the full
 * list, a grouped list and a formatted total through SerialPortServiceCallback. Callers start the
 * port with open(), gate frame handling with setConsumeMode and setCounting, and snapshot or reset
 * the lists with lastAddList, lastClear and clear.
 */
package com.baidu.idl.main.facesdk.service;

import android.app.Activity;
import android.os.Handler;

import android_serialport_api.SerialPortFinder;

import com.baidu.idl.main.facesdk.activity.gate.MainActivity;
import com.baidu.idl.main.facesdk.net.model.DishBean;
import com.baidu.idl.main.facesdk.net.model.DishModel;
import com.baidu.idl.main.facesdk.utils.CRCUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ViewUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import tp.xmaihh.serialport.SerialHelper;
import tp.xmaihh.serialport.bean.ComBean;

public class SerialPortService {

    /**
     * Cast from the Activity given to the constructor, so any other Activity type throws
     * ClassCastException here; it is used as the popup context.
     */
    private MainActivity mActivity;
    private final SerialPortServiceCallback serialPortServiceCallback;
    private SerialHelper serialHelper;
    private SerialPortFinder serialPortFinder;

    /**
     * Rebuilt by loadDishData as dishList followed by localList, then passed to
     * onDataReceivedAllDishList.
     */
    private List<DishModel> allList; //显示全部菜品
    private List<DishModel> localList; //本地动态输入的数据
    /**
     * Cleared every 15 frames and by the idle timer, so it only holds uids from the current
     * window, and never two entries with the same uid.
     */
    private List<DishModel> dishList; //底层返回的数据
    /**
     * Filled by lastAddList from allList; loadDishData drops any dishList entry whose uid appears
     * here.
     */
    private List<DishModel> lastList; //上一次保存的数据

    /**
     * Unmatched 16-character uids, each kept once per window; if it is non-empty after a reload,
     * the popup is raised.
     */
    private List<String> unBindList;
    /**
     * Searched for every incoming uid; while it is empty, every reading ends up in unBindList.
     */
    public List<DishBean.DataBean.ProductsBean> productsBeanList;

    private final Handler handler = new Handler();
    private final long DELAY_MILLIS = 1000; // 延迟1秒
    /**
     * Frames handled in the current window, from 1 to 15; it is reset on the frame after it
     * reaches 15, not by the idle timer.
     */
    private int readCount = 0;
    /**
     * True while the unbound-label popup is shown; incoming frames are dropped meanwhile.
     */
    private boolean unBind;

    private int mConsumeMode; //消费模式

    private boolean isCounting = false; //是否数数中

    /**
     * The pending idle task, replaced on every handled frame so that it only fires after a gap in
     * data.
     */
    private Runnable updateRunnable;

    public SerialPortService(Activity activity, SerialPortServiceCallback serialPortServiceCallback) {
        mActivity = (MainActivity) activity;
        this.serialPortServiceCallback = serialPortServiceCallback;
        allList = new ArrayList<>();
        localList = new ArrayList<>();
        dishList = new ArrayList<>();
        lastList = new ArrayList<>();

        unBindList = new ArrayList<>();

        productsBeanList = new ArrayList<>();
    }

    /**
     * 底层读取菜品配置
     */
    private void initSerialPort() {
        // Created once and reused on later retries; only the first path containing /dev/ttyUSB is
        // used, so with several adapters the order returned by getAllDevicesPath decides.
        if(serialPortFinder == null)
            serialPortFinder = new SerialPortFinder();
        String[] all_devices_path = serialPortFinder.getAllDevicesPath();
        boolean found = false;
        String serialPort_str = "";
        for (String path : all_devices_path) {
            if (path.contains("/dev/ttyUSB")) {
                found = true;
                serialPort_str = path;
                break;
            }
        }
        if (found) {
            // 38400 baud here and the 8 data bits, 1 stop bit and parity setting 2 below must
            // match the connected device.
            this.serialHelper = new SerialHelper(serialPort_str, 38400) {
                @Override
                protected void onDataReceived(final ComBean comBean) {
                    // Moves handling to the UI thread, so the lists, counters and handler are
                    // always touched from one thread.
                    ViewUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Frames arriving while counting, while the popup is up, or
                                // outside mode 3 return before readCount or the idle timer change,
                                // so they neither advance the window nor postpone a reload.
                                if (isCounting) {
                                    return;
                                }
                                if (unBind) {
                                    return;
                                }
                                if (mConsumeMode != 3) {
                                    return;
                                }
                                //每解析十五次数据就清除临时数据集合
                                if (readCount == 15) {
                                    // Starts a fresh 15-frame window, so dishList and unBindList
                                    // only reflect the latest window.
                                    dishList.clear();
                                    unBindList.clear();
                                    readCount = 0;
                                }
                                // 读取接收到的数据
                                String rec = new String(comBean.bRec, "UTF-8");
                                // 截取\r符号
                                String cleanText = CRCUtils.stringRemoveR(rec);

                                // A frame of exactly 16 characters is one uid; anything else is
                                // split on newlines and each piece must be 16 characters. For
                                // example, two 16-character lines joined by one newline (33
                                // characters) yield two uids, while partial lines are dropped.
                                String[] lists = cleanText.length() == 16 ? new String[]{cleanText} : cleanText.split("\n");
                                for (String rawData : lists) {
                                    String regData = CRCUtils.stringRemoveN(rawData);
                                    if (regData.length() == 16) {
                                        boolean find = false;
                                        for (DishBean.DataBean.ProductsBean bean : productsBeanList) {
                                            // The first matching product wins, and its uid is
                                            // added only if it is not already in dishList, so a
                                            // tag read in many frames counts once per window.
                                            if (bean.uids.contains(regData)) {
                                                DishModel dishModel = new DishModel();
                                                dishModel.product_name = bean.product_name;
                                                dishModel.price = bean.price;
                                                dishModel.uid = regData;
                                                dishModel.product_id = bean.product_id;
                                                boolean exists = false;
                                                for (DishModel data : dishList) {
                                                    if (StringUtils.equals(data.uid, dishModel.uid)) {
                                                        exists = true;
                                                        break;
                                                    }
                                                }
                                                if (!exists) {
                                                    dishList.add(dishModel);
                                                }
                                                find = true;
                                                break;
                                            }
                                        }
                                        // Unknown uids are stored once each, so the popup count
                                        // equals the number of distinct unlinked labels.
                                        if (!find) {
                                            if (!unBindList.contains(regData)) {
                                                unBindList.add(regData);
                                            }
                                        }
                                    }
                                }

                                //判断是否加载 数据
                                ++readCount;
                                // Reloads only at the end of a full window that matched at least
                                // one dish; an empty window waits for the idle timer instead.
                                if (readCount == 15) {
                                    ViewUtils.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!dishList.isEmpty())
                                                loadDishData();
                                        }
                                    });
                                }

                                // Cancels the previous idle task so that the one posted below
                                // fires only after one second with no frames.
                                if (updateRunnable != null) {
                                    handler.removeCallbacks(updateRunnable);
                                }
                                // On silence the window is emptied and reloaded, so tags that were
                                // taken away disappear and only the manual entries remain.
                                updateRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // 超过1秒没有收到新数据，清空并刷新
                                        dishList.clear();
                                        unBindList.clear();
                                        loadDishData();
                                    }
                                };

                                handler.postDelayed(updateRunnable, DELAY_MILLIS);

                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is always supported, so this only turns the checked
                                // exception into an unchecked one.
                                throw new RuntimeException(e);
                            }
                        }
                    });

                }
            };
            serialHelper.setDataBits(8);
            serialHelper.setStopBits(1);
            serialHelper.setParity(2);
            byte[] btTest = new byte[]{0x7F};
            serialHelper.setbLoopData(btTest);
        } else {
            // No USB serial device: serialHelper stays null, open() skips opening, and the next
            // open() searches again.
            serialPortServiceCallback.onDataReceivedError();
        }
    }

    /**
     * Compares the current window with what is displayed and calls the callbacks only when the set
     * of uids or the manual price changed; it is called from the frame handler, the idle timer and
     * createDish.
     */
    public void loadDishData() {
        // 去掉上一次已记录的标签
        for (DishModel data : lastList) {
            // Removes at most one match per lastList entry and breaks right away, so dishList is
            // not iterated further after being modified.
            for (DishModel local : dishList) {
                if (StringUtils.equals(data.uid, local.uid)) {
                    dishList.remove(local);
                    break;
                }
            }
        }

        // 移除列表中uid为空的临时商品
        DishModel localZero = null;
        // Taking the empty-uid entry out first leaves only tag dishes in allList, so the size and
        // uid checks below compare like with like.
        for (DishModel localData : allList) {
            if (Objects.equals(localData.uid, "")) {
                localZero = localData;
                break;
            }
        }
        if (localZero != null) {
            allList.remove(localZero);
        }

        // get(0) is reached only when localZero is set and localList is not empty.
        boolean isDifferent = (localZero != null && localList.isEmpty()) ||
                (localZero == null && !localList.isEmpty())
                || (localZero != null && localZero.price != localList.get(0).price); //判断local值和allList是否原来相同

        // Example: allList held uids A,B and dishList now holds A,C. The sizes match, but C is
        // missing from uids, so isDifferent is true. With A,B again and the same manual price
        // nothing is reported, and the manual entries are appended back.
        if (allList.size() != dishList.size()) {
            isDifferent = true;
        } else {
            List<String> uids = new ArrayList<>();
            for (DishModel data : allList) {
                uids.add(data.uid);
            }
            for (DishModel data : dishList) {
                if (!uids.contains(data.uid)) {
                    isDifferent = true;
                    break;
                }
            }

            if (!isDifferent)
                allList.addAll(localList);
        }

        if (isDifferent) {

            // Rebuilt with tag dishes first, then manual entries.
            allList.clear();
            allList.addAll(dishList);
            allList.addAll(localList);

            serialPortServiceCallback.onDataReceivedAllDishList(allList);
            // Sums all prices; for example, 8.5 plus 12 gives 20.5, which is formatted as "20.50".
            double needAmount = 0;
            for (DishModel item : allList) {
                needAmount += item.price;
            }

            String needAmountStr = "";
            // Pattern #.00 drops the leading zero, so 0.5 would come out as ".50"; the middle
            // branch prefixes "0" to give "0.50". A zero or negative total becomes "0.00".
            if (needAmount >= 1) {
                DecimalFormat format = new DecimalFormat("#.00");
                needAmountStr = format.format(needAmount);
            } else if (needAmount > 0 && needAmount < 1) {
                DecimalFormat format = new DecimalFormat("#.00");
                needAmountStr = "0" + format.format(needAmount);
            } else {
                needAmountStr = "0.00";
            }
            serialPortServiceCallback.onDataReceivedAmount(needAmountStr);

            // Keeps the first model for each product_id and counts repeats in its num. That num is
            // written on the same objects held in allList; for example, two dishes of one product
            // become one entry with num 2.
            List<DishModel> needSyncList = new ArrayList<>();
            for (DishModel data : allList) {
                boolean isContain = false;
                for (DishModel temp : needSyncList) {
                    if (data.product_id == temp.product_id) {
                        isContain = true;
                        temp.num++;
                    }
                }

                if (!isContain) {
                    data.num = 1;
                    needSyncList.add(data);
                }
            }

            // Highest price first; Collections.sort is stable, so equal prices keep their grouping
            // order.
            Collections.sort(needSyncList, (o1, o2) -> {
                if (o2.price > o1.price) {
                    return 1;
                } else if (o2.price < o1.price) {
                    return -1;
                } else {
                    return 0;
                }
            });

            serialPortServiceCallback.onDataReceivedDishList(needSyncList);

            //弹框提示
            if (!unBindList.isEmpty()) {
                unBind = true;
                String content = String.format("有%d个标签未关联菜品", unBindList.size());
                new XPopup.Builder(mActivity)
                        .popupWidth(300)
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .asConfirm("提示", content, null, null,
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        unBind = false;
                                    }
                                }, null, true)
                        .show();
            }
        }
    }

    /**
     * 生成动态菜品信息
     *
     * @param price
     */
    public void createDish(String price) {
        // Replaces any earlier manual entry with a single priced item and reloads at once. A
        // non-numeric price throws NumberFormatException from parseDouble, and a null price throws
        // on isEmpty.
        if (!price.isEmpty()) {
            DishModel tempDish = new DishModel();
            tempDish.price = Double.parseDouble(price);
            tempDish.product_name = "临时商品";
            tempDish.num = 1;
            localClear();
            localAdd(tempDish);
            loadDishData();
        }
    }

    /**
     * Empties the working lists and sends empty lists to both list callbacks. lastList, readCount
     * and the amount callback are left untouched, so the total shown is not reset here.
     */
    public void clear() {
        dishList.clear();
        localList.clear();
        allList.clear();
        unBindList.clear();
        serialPortServiceCallback.onDataReceivedAllDishList(new ArrayList<>());
        serialPortServiceCallback.onDataReceivedDishList(new ArrayList<>());
    }

    public void localClear() {
        localList.clear();
    }

    public void localAdd(DishModel dishModel) {
        localList.add(dishModel);
    }

    /**
     * Lets previously recorded uids be counted again by the next reload.
     */
    public void lastClear() {
        lastList.clear();
    }

    /**
     * Snapshots the displayed list, so that later reloads ignore those uids even when the tags are
     * still being read.
     */
    public void lastAddList() {
        lastList.clear();
        lastList.addAll(allList);
    }

    /**
     * Outputs of loadDishData and clear (full list, grouped and sorted list, formatted total),
     * plus the no-device signal from initSerialPort.
     */
    public interface SerialPortServiceCallback {
        void onDataReceivedAllDishList(List<DishModel> needSyncList);

        void onDataReceivedDishList(List<DishModel> needSyncList);

        void onDataReceivedAmount(String amount);

        void onDataReceivedError();
    }

    /**
     * Builds the helper lazily on the first call; if no device is found, nothing is opened and
     * onDataReceivedError has already fired. An IOException from opening is rethrown unchecked.
     */
    public void open() {
        try {
            if (serialHelper != null) {
                serialHelper.open();
            } else {
                initSerialPort();
                if (serialHelper != null)
                    serialHelper.open();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        if (serialHelper != null)
            serialHelper.close();
    }

    public void setConsumeMode(int mode) {
        mConsumeMode = mode;
    }

    public void setCounting(boolean counting) {
        isCounting = counting;
    }
}
