package cn.galvilio.icdevicemanager.common;

import android.content.Context;

import cn.galvilio.icdevicemanager.model.device.ICDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK全局配置 (singleton).
 */
public class ICConfigManager {
    private static ICConfigManager instance = null;

    private static final Integer LOCK = 1;

    private Context _context;
    private List<String> _services = new ArrayList<>();

    /**
     * RSSI刷新间隔 ms; below 1000 no worker polls RSSI.
     */
    public int rssiRefreshSpeed = 0;
    /**
     * 忽略的设备; read and cleared by ICBaseSt3IN1SkipWorker.
     */
    public ICDevice ignoreDevice;
    /**
     * 补全阻抗数据
     */
    public boolean is_fill_adc;

    public static ICConfigManager shared() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ICConfigManager();
            }
        }
        return instance;
    }

    /**
     * Null until the device manager sets it at init.
     */
    public Context getContext() {
        return _context;
    }

    public void setContext(Context context) {
        _context = context;
    }

    /**
     * Services a scan is filtered on; empty means no filter.
     */
    public List<String> getServices() {
        return _services;
    }
}
