package com.galvilio.fitupdate.base;

/**
 * Integer codes for how a device talks to the app and what kind of device it is; the type codes
 * are not contiguous, jumping from 12 to 16.
 */
public interface DeviceConstant {

    int COMMUNICATION_TYPE_BROADCAST = 0;//0广播
    int COMMUNICATION_TYPE_CONNECT = 1;//1链接


    int TYPE_WEIGHT = 0;// 0: 体重秤
    int TYPE_WEIGHT__TEMPERATURE = 1;//1: 体温秤
    int TYPE_FAT = 2;// 2: 脂肪秤
    int TYPE_FAT_TEMPERATURE = 3;//  3: 体温脂肪秤
    int TYPE_RULER = 4;// 4: 卷尺
    int TYPE_BALANCE = 5;// 5: 平衡仪
    int TYPE_KITCHEN = 6;// 6: 厨房秤
    int TYPE_HEIGHT = 7;// 7: 身高仪
    int TYPE_ELE = 8;// 8：电极仪
    int TYPE_UNKNOWN = 9;// 9：未知类型
    int TYPE_SKIP = 10;// 10：跳绳
    int TYPE_Nuriday = 11;//11：nuriday 脉搏仪
    int TYPE_WIFI_BLUE = 12;//12：wifi+蓝牙广播
    int TYPE_2_ELE = 16;//16：2代电极仪

}
