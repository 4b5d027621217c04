/*
 * Sorts in descending order of getTime by swapping the operands, so the greatest time comes first
 * and equal times compare as 0.
 */
package com.baidu.idl.main.facesdk.utils;

import com.baidu.idl.main.facesdk.net.model.TimeData;

import java.util.Comparator;

/**
 * 版本记录按日期排序，最新的在前。日期相同的记录比较结果为 0，保持原有顺序。
 */
public class TimeComparator implements Comparator<TimeData> {

    @Override
    public int compare(TimeData o1, TimeData o2) {
        return o2.getTime().compareTo(o1.getTime());
    }
}
