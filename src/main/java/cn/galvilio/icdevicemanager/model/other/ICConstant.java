/*
 * Gathers the SDK's shared enums: Bluetooth and connection states, device and communication types,
 * upgrade and setting results, measurement steps, units, body-fat algorithms and skipping-rope
 * options. Some enums carry an explicit code, read with getValue(). A static lookup turns that
 * code back into a constant and returns null for an unknown code. The other enums carry no code,
 * so anything that relies on their ordinal() changes if constants are reordered or inserted.
 */
package cn.galvilio.icdevicemanager.model.other;

/**
 * SDK常量
 */
public class ICConstant {

    /**
     * 蓝牙状态
     */
    public enum ICBleState {
        ICBleStateUnknown,//未知
        ICBleStateResetting,//重置
        ICBleStateUnsupported,//未支持
        ICBleStateUnauthorized,//未授权
        ICBleStatePoweredOff,//蓝牙关闭
        ICBleStatePoweredOn,//蓝牙打开
    }

    /**
     * 设备连接状态
     */
    public enum ICDeviceConnectState {
        /**
         * Carried by ICBleUConnectModel and passed on through
         * WLDeviceMgr.onDeviceConnectionChanged.
         */
        ICDeviceConnectStateNone,//无连接
        ICDeviceConnectStateConnected,//连接上
        ICDeviceConnectStateConnecting,//连接中
        ICDeviceConnectStateDisconnected,//断开连接
    }

    /**
     * 设备通讯方式
     */
    public enum ICDeviceCommunicationType {
        /**
         * WLDeviceMgr maps Broadcast to its broadcast code and every other value to its connect
         * code.
         */
        ICDeviceCommunicationTypeBroadcast,//广播
        ICDeviceCommunicationTypeConnect,//连接
    }

    /**
     * 设备类型
     */
    public enum ICDeviceType {
        /**
         * WLDeviceMgr.deviceType maps each constant to an app code. ICDeviceTypeUnknown takes the
         * default branch, and ICDeviceTypeRuler is split by sub-type.
         */
        ICDeviceTypeUnknown,//未知
        ICDeviceTypeWeightScale,//体重秤
        ICDeviceTypeFatScale,//脂肪秤
        ICDeviceTypeFatScaleWithTemperature,//带温度的脂肪秤
        ICDeviceTypeBalance,//平衡秤
        ICDeviceTypeSkip,//跳绳
        ICDeviceTypeRuler,//围尺
        ICDeviceTypeKitchenScale,//厨房秤
    }

    /**
     * OTA模式
     */
    public enum ICOTAMode {
        ICOTAModeAuto,//自动
    }

    /**
     * 升级状态
     */
    public enum ICUpgradeStatus {
        /**
         * Passed together with a percent to WLDeviceMgr.onReceiveUpgradePercent.
         */
        ICUpgradeStatusUpgrading,//升级中
        ICUpgradeStatusSuccess,//升级成功
        ICUpgradeStatusFail,//升级失败
        ICUpgradeStatusFailFileInvalid,//升级文件无效
        ICUpgradeStatusFailNotSupport,//设备不支持升级
    }

    /**
     * 设置回调结果
     */
    public enum ICSettingCallBackCode {
        /**
         * Carried as ICSettingFeedbackEvent.code.
         */
        ICSettingCallBackCodeSuccess,//成功
        ICSettingCallBackCodeFailed,//失败
        ICSettingCallBackCodeFunctionIsNotSupport,//功能不支持
        ICSettingCallBackCodeInvalidParameter,//参数错误
    }

    /**
     * 测量步骤
     */
    public enum ICMeasureStep {
        /**
         * Used as the step in ICWUUploadDataExModel and in WLDeviceMgr.onReceiveMeasureStepData.
         */
        ICMeasureStepMeasureWeightData,//测量体重
        ICMeasureStepMeasureCenterData,//测量平衡
        ICMeasureStepAdcStart,//开始测量阻抗
        ICMeasureStepAdcResult,//阻抗测量结果
        ICMeasureStepHrStart,//开始测量心率
        ICMeasureStepHrResult,//心率测量结果
        ICMeasureStepMeasureOver,//测量结束
    }

    /**
     * 体重单位, getValue() 为单位编码
     */
    public enum ICWeightUnit {
        /**
         * Codes run from 0 to 3 in declaration order, so here getValue() equals ordinal(). The
         * lookup below still matches the stored code, not the ordinal.
         */
        ICWeightUnitKg(0),//公斤
        ICWeightUnitLb(1),//磅
        ICWeightUnitSt(2),//英石
        ICWeightUnitJin(3);//斤

        private final int value;

        ICWeightUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a code that no unit has.
         */
        public static ICWeightUnit valueOf(int value) {
            // Scans values(), which returns a fresh array on each call. Example: valueOf(2)
            // returns ICWeightUnitSt and valueOf(4) returns null. This method overloads the enum's
            // own valueOf(String), which still looks up a constant by its name.
            for (ICWeightUnit unit : values()) {
                if (unit.value == value) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * 卷尺单位, getValue() 为单位编码
     */
    public enum ICRulerUnit {
        /**
         * The codes are 1 and 3, not the ordinals 0 and 1, so only getValue() gives the unit code.
         * This enum has no lookup from a code.
         */
        ICRulerUnitCM(1),//厘米
        ICRulerUnitInch(3);//英寸

        private final int value;

        ICRulerUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 卷尺测量模式
     */
    public enum ICRulerMeasureMode {
        ICRulerMeasureModeLength(0),//长度
        ICRulerMeasureModeGirth(1);//围度

        private final int value;

        ICRulerMeasureMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 卷尺测量部位
     */
    public enum ICRulerBodyPartsType {
        /**
         * This is the only body part declared, with code 1. valueOf(1) returns it, and every other
         * code gives null.
         */
        ICRulerPartsTypeShoulder(1);//肩

        private final int value;

        ICRulerBodyPartsType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a code that no body part has.
         */
        public static ICRulerBodyPartsType valueOf(int value) {
            for (ICRulerBodyPartsType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 厨房秤单位, getValue() 为单位编码
     */
    public enum ICKitchenScaleUnit {
        /**
         * Codes 0 to 7 follow declaration order.
         */
        ICKitchenScaleUnitG(0),//克
        ICKitchenScaleUnitMl(1),//毫升
        ICKitchenScaleUnitLb(2),//磅:盎司
        ICKitchenScaleUnitOz(3),//盎司
        ICKitchenScaleUnitMg(4),//毫克
        ICKitchenScaleUnitMlMilk(5),//毫升(牛奶)
        ICKitchenScaleUnitFlOz(6),//液体盎司(美)
        ICKitchenScaleUnitFlOzMilk(7);//液体盎司(牛奶,英)

        private final int value;

        ICKitchenScaleUnit(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a code that no unit has.
         */
        public static ICKitchenScaleUnit value(int value) {
            // The reverse lookup is named value rather than valueOf. value(5) returns
            // ICKitchenScaleUnitMlMilk, and value(8) returns null.
            for (ICKitchenScaleUnit unit : values()) {
                if (unit.value == value) {
                    return unit;
                }
            }
            return null;
        }
    }

    /**
     * 厨房秤营养成分类型, 除糖外按 ordinal 发送 (0xB1 + ordinal)
     */
    public enum ICKitchenScaleNutritionFactType {
        ICKitchenScaleNutritionFactTypeSugar,//糖
    }

    /**
     * 体脂算法类型, getValue() 为算法编号: WLAnn 为 nn, 未知为 0
     */
    public enum ICBFAType {
        /**
         * Each WLAnn constant carries nn as its number. No constant has 21, so valueOf(21) returns
         * null, as it does for any number above 33.
         */
        ICBFATypeUnknown(0),
        ICBFATypeWLA01(1),
        ICBFATypeWLA02(2),
        ICBFATypeWLA03(3),
        ICBFATypeWLA04(4),
        ICBFATypeWLA05(5),
        ICBFATypeWLA06(6),
        ICBFATypeWLA07(7),
        ICBFATypeWLA08(8),
        ICBFATypeWLA09(9),
        ICBFATypeWLA10(10),
        ICBFATypeWLA11(11),
        ICBFATypeWLA12(12),
        ICBFATypeWLA13(13),
        ICBFATypeWLA14(14),
        ICBFATypeWLA15(15),
        ICBFATypeWLA16(16),
        ICBFATypeWLA17(17),
        ICBFATypeWLA18(18),
        ICBFATypeWLA19(19),
        ICBFATypeWLA20(20),
        ICBFATypeWLA22(22),
        ICBFATypeWLA23(23),
        ICBFATypeWLA24(24),
        ICBFATypeWLA25(25),
        ICBFATypeWLA26(26),
        ICBFATypeWLA27(27),
        ICBFATypeWLA28(28),
        ICBFATypeWLA29(29),
        ICBFATypeWLA30(30),
        ICBFATypeWLA31(31),
        ICBFATypeWLA32(32),
        ICBFATypeWLA33(33);

        private final int value;

        ICBFAType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number that no algorithm has.
         */
        public static ICBFAType valueOf(int value) {
            for (ICBFAType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * 性别, ordinal 1 为男 (协议按 ordinal 发送)
     */
    public enum ICSexType {
        ICSexTypeFemal,//女
        ICSexTypeMale,//男
    }

    /**
     * 人群类型, 按 ordinal 发送
     */
    public enum ICPeopleType {
        ICPeopleTypeNormal,//普通人
        ICPeopleTypeSportsman,//运动员
    }

    /**
     * 跳绳模式, 按 ordinal + 1 发送 (1 自由跳, 2 计时, 3 计数)
     */
    public enum ICSkipMode {
        ICSkipModeFreedom,//自由跳
        ICSkipModeTiming,//计时
        ICSkipModeCount,//计数
        ICSkipModeInterruptTime,//间歇计时
        ICSkipModeInterruptCount,//间歇计数
    }

    /**
     * 跳绳状态
     */
    public enum ICSkipStatus {
        ICSkipStatusJumping,//跳绳中
        ICSkipStatusRest,//休息中
        ICSkipStatusJumpOver,//跳绳结束
    }

    /**
     * 跳绳灯光模式, 按 ordinal 发送
     */
    public enum ICSkipLightMode {
    }

    /**
     * 跳绳语音类型, 按 ordinal 发送
     */
    public enum ICSkipSoundType {
        ICSkipSoundTypeNone,//无
        ICSkipSoundTypeFemale,//女声
        ICSkipSoundTypeMale,//男声
    }

    /**
     * 跳绳语音播报方式, 按 ordinal 发送
     */
    public enum ICSkipSoundMode {
        ICSkipSoundModeNone,//不播报
        ICSkipSoundModeTime,//按时间播报
        ICSkipSoundModeCount,//按个数播报
    }
}
