/*
 * Holds one repeat rule as a Parcel-annotated value with plain getters and setters.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * How a meeting repeats (see core.RepeatRules): freqType 0 none, 1 daily, 2 weekly, 3 monthly; every interval of those; on selectDays; endType 4 never ends, 5 ends on endDate.
 */
@Parcel
public class RepeatEntity {

    private int freqType;
    /**
     * The default of 1 stays until setInterval changes it, because the constructor sets only
     * freqType and endType.
     */
    private int interval = 1;
    /**
     * The list starts empty rather than null. setSelectDays can still replace it with null.
     */
    private List<String> selectDays = new ArrayList<>();
    private int endType;
    /**
     * endDate stays null until it is set.
     */
    private Date endDate;

    public RepeatEntity(int freqType, int endType) {
        this.freqType = freqType;
        this.endType = endType;
    }

    public int getFreqType() {
        return freqType;
    }

    public void setFreqType(int freqType) {
        this.freqType = freqType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Returns the stored list itself, so changes to it change this rule.
     */
    public List<String> getSelectDays() {
        return selectDays;
    }

    public void setSelectDays(List<String> selectDays) {
        // The given list is kept as it is, not copied, so the caller's later changes to it show up
        // here.
        this.selectDays = selectDays;
    }

    public int getEndType() {
        return endType;
    }

    public void setEndType(int endType) {
        this.endType = endType;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
