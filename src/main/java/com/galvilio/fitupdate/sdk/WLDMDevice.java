/*
 * Parcelable value holder for a device, carrying its address, name, signal strength, type codes
 * and record fields, each reached through a getter and setter. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. Android uses CREATOR to rebuild instances
 * from a Parcel, so the two methods must change together.
 */
package com.galvilio.fitupdate.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class WLDMDevice implements Parcelable {
    private String mac;
    private String name;
    private int rssi;
    private int device_type;
    private int communication_type;
    private String created_at;
    private String updated_at;
    private String device_id;
    private String remark_name;

    public WLDMDevice() {
    }

    /**
     * Must read in the same order and with the same types as writeToParcel. Swapping, say, rssi
     * and device_type would silently swap their values, and adding a field means changing both
     * methods.
     */
    protected WLDMDevice(Parcel in) {
        mac = in.readString();
        name = in.readString();
        rssi = in.readInt();
        device_type = in.readInt();
        communication_type = in.readInt();
        created_at = in.readString();
        updated_at = in.readString();
        device_id = in.readString();
        remark_name = in.readString();
    }

    /**
     * Android looks up this public static field by the exact name CREATOR to unparcel the class.
     * newArray only allocates, so its slots start as null.
     */
    public static final Creator<WLDMDevice> CREATOR = new Creator<WLDMDevice>() {
        @Override
        public WLDMDevice createFromParcel(Parcel in) {
            return new WLDMDevice(in);
        }

        @Override
        public WLDMDevice[] newArray(int size) {
            return new WLDMDevice[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeInt(device_type);
        dest.writeInt(communication_type);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeString(device_id);
        dest.writeString(remark_name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public int getCommunication_type() {
        return communication_type;
    }

    public void setCommunication_type(int communication_type) {
        this.communication_type = communication_type;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getRemark_name() {
        return remark_name;
    }

    public void setRemark_name(String remark_name) {
        this.remark_name = remark_name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        // Lists every field for logging, and null strings print as null.
        return "WLDMDevice{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", rssi=" + rssi +
                ", device_type=" + device_type +
                ", communication_type=" + communication_type +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", device_id='" + device_id + '\'' +
                ", remark_name='" + remark_name + '\'' +
                '}';
    }
}
