/*
 * A mutable snapshot of one jump-rope reading: the sending node's identity and battery, stability
 * and status, the chosen mode and its settings, running counters, and lists of frequency and
 * interrupt entries. Every field is public and most also have plain getter/setter pairs, so either
 * route reads or writes the same value. The hr field has no accessor and is reached only directly
 * or through toString. clone gives an independent holder for the scalar fields but leaves the two
 * lists shared with the original.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 跳绳数据model
 */
public class ICSkipData implements Cloneable{
    
    /** 数据是否稳定 true 数据稳定，false 数据不稳定*/
    public boolean isStabilized;
    
    /** 跳绳状态 */
    public ICConstant.ICSkipStatus status;
    
    /** 发送数据节点ID */
    public int nodeId;
    
    /** 发送数据节点电量 */
    public int battery;
    
    /** 发送数据节点信息 */
    public int nodeInfo;
    
    /** 发送数据节点mac */
    public String nodeMac;
    
    /** 时间  */
    public int time = 0;
    
    /** 当前速度  */
    public int cur_speed = 0;
    
    /** 设置的组数  */
    public int setting_group = 0;

    /** 设置的组间休息时间  */
    public int setting_rest_time = 0;
    
    /** 跳绳模式 */
    public ICConstant.ICSkipMode mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
    
    /** 锁定数字对应的运动目标值 跳绳锁定计时模式，返回秒数；跳绳锁定计数模式，返回个数；跳绳锁定计次模式，返回第几组；跳绳锁定燃脂模式，返回百分号注意是带百分符号的 */
    public int setting = 0;
    
    /** 跳绳训练已耗时 */
    public int elapsed_time = 0;
    
    /** 跳绳训练实际用时 */
    public int actual_time = 0;
    
    /** 跳绳计数 */
    public int skip_count = 0;
    
    /** 平均频率 */
    public int avg_freq = 0;
    
    /** 最快频率 */
    public int fastest_freq = 0;
    
    /** 频率个数 */
    public int freq_count = 0;
    
    /** 最多连跳 */
    public int most_jump = 0;
    
    /** 心率 */
    public int hr = 0;
    
    /** 卡路里 */
    public double calories_burned = 0;
    
    /** 燃脂效率 */
 	public double fat_burn_efficiency = 0;
    
    /** 频率数据 */
    public List<ICSkipFreqData> freqs = new ArrayList<>();
    
    /** 中断信息 */
    public List<ICSkipInterruptData> interrupts = new ArrayList<>();

    /**
     * Leaves every field at its declared default: status and nodeMac are null, mode is
     * ICSkipModeFreedom, the counters are 0, and freqs and interrupts are empty ArrayLists rather
     * than null.
     */
    public ICSkipData() {
    }

    /**
     * Object.clone copies each field by value, so the numbers, enums and nodeMac string reference
     * are duplicated. The copy still points at the same freqs and interrupts list objects, so
     * adding an entry through either object shows up in both. To separate them, give the copy new
     * lists with setFreqs or setInterrupts.
     */
    @Override
    public ICSkipData clone() {
        ICSkipData copy = null;
        // Because the class implements Cloneable, super.clone does not throw here and copy ends up
        // non-null. The catch branch would only matter if that interface were removed, and then
        // the method would print the trace and return null.
        try {
            copy = (ICSkipData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * The field and this getter share the name isStabilized, so code that touches the public field
     * directly bypasses this accessor entirely.
     */
    public boolean isStabilized() {
        return isStabilized;
    }

    public void setStabilized(boolean stabilized) {
        isStabilized = stabilized;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public ICConstant.ICSkipMode getMode() {
        return mode;
    }

    public void setMode(ICConstant.ICSkipMode mode) {
        this.mode = mode;
    }

    public int getSetting() {
        return setting;
    }

    public void setSetting(int setting) {
        this.setting = setting;
    }

    public int getElapsed_time() {
        return elapsed_time;
    }

    public void setElapsed_time(int elapsed_time) {
        this.elapsed_time = elapsed_time;
    }

    public int getSkip_count() {
        return skip_count;
    }

    public void setSkip_count(int skip_count) {
        this.skip_count = skip_count;
    }

    public int getAvg_freq() {
        return avg_freq;
    }

    public void setAvg_freq(int avg_freq) {
        this.avg_freq = avg_freq;
    }

    public int getFastest_freq() {
        return fastest_freq;
    }

    public void setFastest_freq(int fastest_freq) {
        this.fastest_freq = fastest_freq;
    }

    public double getCalories_burned() {
        return calories_burned;
    }

    public void setCalories_burned(double calories_burned) {
        this.calories_burned = calories_burned;
    }

    public double getFat_burn_efficiency() {
        return fat_burn_efficiency;
    }

    public void setFat_burn_efficiency(double fat_burn_efficiency) {
        this.fat_burn_efficiency = fat_burn_efficiency;
    }

    /**
     * Returns the live list itself, so callers that modify it change this object's data and that
     * of any clone made from it.
     */
    public List<ICSkipFreqData> getFreqs() {
        return freqs;
    }

    /**
     * Stores the given reference as-is, so passing null makes getFreqs return null and toString
     * print freqs=null.
     */
    public void setFreqs(List<ICSkipFreqData> freqs) {
        this.freqs = freqs;
    }

    public int getFreq_count() {
        return freq_count;
    }

    public void setFreq_count(int freq_count) {
        this.freq_count = freq_count;
    }

    public int getMost_jump() {
        return most_jump;
    }

    public void setMost_jump(int most_jump) {
        this.most_jump = most_jump;
    }

    public int getActual_time() {
        return actual_time;
    }

    public void setActual_time(int actual_time) {
        this.actual_time = actual_time;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getNodeInfo() {
        return nodeInfo;
    }

    public void setNodeInfo(int nodeInfo) {
        this.nodeInfo = nodeInfo;
    }

    /**
     * Stays null until this setter or the public field assigns it, because status has no default.
     * Code reading it should not assume a value is present.
     */
    public ICConstant.ICSkipStatus getStatus() {
        return status;
    }

    public void setStatus(ICConstant.ICSkipStatus status) {
        this.status = status;
    }

    public List<ICSkipInterruptData> getInterrupts() {
        return interrupts;
    }

    /**
     * Like setFreqs, keeps the caller's list reference, so later changes the caller makes to that
     * list appear here too.
     */
    public void setInterrupts(List<ICSkipInterruptData> interrupts) {
        this.interrupts = interrupts;
    }

    public int getSetting_group() {
        return setting_group;
    }

    public void setSetting_group(int setting_group) {
        this.setting_group = setting_group;
    }

    public int getSetting_rest_time() {
        return setting_rest_time;
    }

    public void setSetting_rest_time(int setting_rest_time) {
        this.setting_rest_time = setting_rest_time;
    }

    /**
     * Null by default; toString wraps it in single quotes, so an unset MAC prints as
     * nodeMac='null'.
     */
    public String getNodeMac() {
        return nodeMac;
    }

    public void setNodeMac(String nodeMac) {
        this.nodeMac = nodeMac;
    }

    public int getCur_speed() {
        return cur_speed;
    }

    public void setCur_speed(int cur_speed) {
        this.cur_speed = cur_speed;
    }

    /**
     * Concatenates every field, including hr, which has no getter. Null references print as the
     * text null. The two lists are rendered through the lists' own toString, which in turn calls
     * the toString of each frequency and interrupt entry.
     */
    @Override
    public String toString() {
        return "ICSkipData{" +
                "isStabilized=" + isStabilized +
                ", status=" + status +
                ", nodeId=" + nodeId +
                ", battery=" + battery +
                ", nodeInfo=" + nodeInfo +
                ", nodeMac='" + nodeMac + '\'' +
                ", time=" + time +
                ", cur_speed=" + cur_speed +
                ", setting_group=" + setting_group +
                ", setting_rest_time=" + setting_rest_time +
                ", mode=" + mode +
                ", setting=" + setting +
                ", elapsed_time=" + elapsed_time +
                ", actual_time=" + actual_time +
                ", skip_count=" + skip_count +
                ", avg_freq=" + avg_freq +
                ", fastest_freq=" + fastest_freq +
                ", freq_count=" + freq_count +
                ", most_jump=" + most_jump +
                ", hr=" + hr +
                ", calories_burned=" + calories_burned +
                ", fat_burn_efficiency=" + fat_burn_efficiency +
                ", freqs=" + freqs +
                ", interrupts=" + interrupts +
                '}';
    }
}
