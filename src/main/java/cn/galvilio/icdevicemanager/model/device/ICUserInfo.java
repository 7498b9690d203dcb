/*
 * Carries one user's profile and measuring preferences as public fields with defaults: index and
 * ID, body figures, sex, algorithm, units, language, which measurements to run, and school
 * details. A fresh object describes a 24-year-old male who is 170 cm tall and weighs 60 kg, and it
 * uses kg, cm and grams. clone gives an independent copy.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 用户信息. Every enum field has a default, so none starts null.
 */
public class ICUserInfo implements Cloneable {
    // 用户序号
    public int userIndex;
    // 用户ID
    public long userId;
    // 昵称
    public String nickName = "";
    // 身高 cm
    public Integer height = 170;
    // 年龄
    public Integer age = 24;
    // 体重 kg
    public double weight = 60.0;
    // 目标体重 kg
    public double targetWeight;
    // 体重方向
    public int weightDirection;
    // 性别
    public ICConstant.ICSexType sex = ICConstant.ICSexType.ICSexTypeMale;
    // 人群类型
    public ICConstant.ICPeopleType peopleType = ICConstant.ICPeopleType.ICPeopleTypeNormal;
    // 体脂算法
    public ICConstant.ICBFAType bfaType = ICConstant.ICBFAType.ICBFATypeWLA01;
    // 体重单位
    public ICConstant.ICWeightUnit weightUnit = ICConstant.ICWeightUnit.ICWeightUnitKg;
    // 卷尺单位
    public ICConstant.ICRulerUnit rulerUnit = ICConstant.ICRulerUnit.ICRulerUnitCM;
    // 卷尺测量模式
    public ICConstant.ICRulerMeasureMode rulerMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;
    // 厨房秤单位
    public ICConstant.ICKitchenScaleUnit kitchenUnit = ICConstant.ICKitchenScaleUnit.ICKitchenScaleUnitG;
    // 语言
    public int lang;
    // 是否开启阻抗测量
    public boolean enableMeasureImpendence = true;
    // 是否开启平衡测量
    public boolean enableMeasureBalance = true;
    // 是否开启心率测量
    public boolean enableMeasureHr = true;
    // 是否开启重心测量
    public boolean enableMeasureGravity = true;
    // 节点ID
    public int nodeId;
    // 头像类型
    public int headType;
    // 班级
    public int sclass;
    // 年级
    public int grade;
    // 学号
    public int studentNo;

    @Override
    public ICUserInfo clone() {
        // A field-by-field copy is enough here. Every field is a primitive, a String, an Integer
        // or an enum constant, and none of these can be changed in place, so the copy shares no
        // mutable state with the original.
        try {
            return (ICUserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
