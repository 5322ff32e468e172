package com.nornevik.statistics.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * One statistics event as Utils.statisticsToJson sends it.
 */
public class StatisContent {

    private String app_key;
    private String event;
    private String userId;
    private String device_id;
    private long happened_at;
    private String manufacturer;
    private int screen_height;
    private int screen_width;
    private String app_version;
    private String os_version;
    private String hardware_version;
    private String net_company;
    private int signal;
    private String channel_id;
    private String platform_id;
    private final Map<String, String> properties = new HashMap<String, String>();

    public String getApp_key() {
        return app_key;
    }

    public String getEvent() {
        return event;
    }

    public String getUserId() {
        return userId;
    }

    public String getDevice_id() {
        return device_id;
    }

    /** Time of the event in ms. */
    public long getHappened_at() {
        return happened_at;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public int getScreen_height() {
        return screen_height;
    }

    public int getScreen_width() {
        return screen_width;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getOs_version() {
        return os_version;
    }

    public String getHardware_version() {
        return hardware_version;
    }

    /** The network operator. */
    public String getNet_company() {
        return net_company;
    }

    public int getSignal() {
        return signal;
    }

    public String getChannel_id() {
        return channel_id;
    }

    public String getPlatform_id() {
        return platform_id;
    }

    /** Extra properties of the event; never null. */
    public Map<String, String> getProperties() {
        return properties;
    }
}
