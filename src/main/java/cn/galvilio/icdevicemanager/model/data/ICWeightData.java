/*
 * Holds one weighing result as a mutable set of public fields: weight in several units,
 * body-composition figures, impedance readings, reference values and ranges, and an optional
 * nested ICWeightExtData. Every getter and setter reads or writes its own field directly, with no
 * conversion, validation or update of any other field, so a caller sees the same value through the
 * field or through the accessor. Fields start at Java defaults (0, false, null) except electrode,
 * which starts at 4, so a figure that was never set cannot be told apart from a measured zero.
 * clone makes a shallow copy, and toString writes out every field, including the nested record.
 */
package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * Implements Cloneable so that the Object.clone call in clone succeeds. There is no constructor
 * beyond the implicit no-argument one, so an instance is filled field by field after it is
 * created.
 */
public class ICWeightData implements Cloneable {
    // 附加ID
    public Long userId;
    // 体重是否稳定
    public boolean isStabilized;
    // 体重 g
    public int weight_g;
    // 体重 kg
    public double weight_kg;
    // 体重 lb
    public double weight_lb;
    // 体重 st
    public int weight_st;
    // 体重 st:lb
    public double weight_st_lb;
    // 体重 精度 kg
    public int precision_kg;
    // 体重 精度 lb
    public int precision_lb;
    // 体重 精度 st:lb
    public int precision_st_lb;
    // 体重 分度值 kg
    public int kg_scale_division;
    // 体重 分度值 lb
    public int lb_scale_division;

    // 体内温度
    public double temperature;

    // 心率
    public boolean isSupportHR;
    /**
     * hr is stored separately from isSupportHR, and setting one never changes the other. Because
     * hr reads 0 whether or not it was ever set, a reader that wants to honour the flag has to
     * check isSupportHR itself.
     */
    public int hr;
    // 时间
    public long time;
    // BMI
    public double bmi;

    // 脂肪率
    public double bodyFatPercent;
    // 皮下脂肪率
    public double subcutaneousFatPercent;
    // 内脏脂肪
    public double visceralFat;
    // 肌肉率
    public double musclePercent;
    // 基础代谢率
    public int bmr;
    // 骨量
    public double boneMass;
    // 水分
    public double moisturePercent;
    // 身体年龄
    public double physicalAge;
    // 蛋白质率
    public double proteinPercent;
    // 骨骼肌率
    public double smPercent;
    // 几电极
    public int electrode = 4;
    // 阻抗
    public double imp;
    /**
     * imp2 through imp5 sit beside imp as extra impedance slots, each defaulting to 0. Nothing in
     * this class links how many of them are filled to the electrode count or to the impendences
     * list, so those have to be kept consistent wherever the values are written.
     */
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    // 开发者拓充字段
    public ICWeightExtData extData;
    // 数据计算算法类型
    public int data_calc_type;
    // 体脂率算法
    public ICConstant.ICBFAType bfa_type;

    // 身体评分 百分制
    public double bodyScore;
    // 身体体型
    public int bodyType;
    // 目标体重
    public double targetWeight;
    // 脂肪控制量
    public double bfmControl;
    // 除脂体重控制量
    public double ffmControl;
    // 体重控制量
    public double weightControl;
    // 状态
    public int state;
    // 阻抗 Type
    public int impendenceType;
    // 阻抗 property
    public int impendenceProperty;
    // 阻抗list
    public List<Double> impendences;

    /**
     * This accessor pair follows the JavaBeans is/set pattern, so bean-based tools see a property
     * named stabilized rather than isStabilized. Renaming either method changes that property
     * name.
     */
    public boolean isStabilized() {
        return isStabilized;
    }

    public void setStabilized(boolean stabilized) {
        isStabilized = stabilized;
    }

    /**
     * Grams are held as an int, so any fraction has to be dropped or rounded by the caller before
     * it is stored, and the value is limited to the int range.
     */
    public int getWeight_g() {
        return weight_g;
    }

    public void setWeight_g(int weight_g) {
        this.weight_g = weight_g;
    }

    public double getWeight_kg() {
        return weight_kg;
    }

    /**
     * Each unit field is stored on its own. For example, setWeight_kg(70.5) leaves weight_g,
     * weight_lb, weight_st and weight_st_lb at whatever they held before, so a producer must fill
     * every unit it wants readers to see.
     */
    public void setWeight_kg(double weight_kg) {
        this.weight_kg = weight_kg;
    }

    public double getWeight_lb() {
        return weight_lb;
    }

    public void setWeight_lb(double weight_lb) {
        this.weight_lb = weight_lb;
    }

    /**
     * weight_st is an int, separate from the double weight_st_lb. Neither is derived here from the
     * other or from the kg value.
     */
    public int getWeight_st() {
        return weight_st;
    }

    public void setWeight_st(int weight_st) {
        this.weight_st = weight_st;
    }

    public double getWeight_st_lb() {
        return weight_st_lb;
    }

    public void setWeight_st_lb(double weight_st_lb) {
        this.weight_st_lb = weight_st_lb;
    }

    /**
     * The three precision fields and the two scale-division fields are plain ints, stored and
     * returned unchanged. No range check is applied, so zero or negative values are kept exactly
     * as given.
     */
    public int getPrecision_kg() {
        return precision_kg;
    }

    public void setPrecision_kg(int precision_kg) {
        this.precision_kg = precision_kg;
    }

    public int getPrecision_lb() {
        return precision_lb;
    }

    public void setPrecision_lb(int precision_lb) {
        this.precision_lb = precision_lb;
    }

    public int getPrecision_st_lb() {
        return precision_st_lb;
    }

    public void setPrecision_st_lb(int precision_st_lb) {
        this.precision_st_lb = precision_st_lb;
    }

    public int getKg_scale_division() {
        return kg_scale_division;
    }

    public void setKg_scale_division(int kg_scale_division) {
        this.kg_scale_division = kg_scale_division;
    }

    public int getLb_scale_division() {
        return lb_scale_division;
    }

    public void setLb_scale_division(int lb_scale_division) {
        this.lb_scale_division = lb_scale_division;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * This uses the same JavaBeans naming as isStabilized, so bean tools see a property named
     * supportHR.
     */
    public boolean isSupportHR() {
        return isSupportHR;
    }

    public void setSupportHR(boolean supportHR) {
        isSupportHR = supportHR;
    }

    public int getHr() {
        return hr;
    }

    public void setHr(int hr) {
        this.hr = hr;
    }

    /**
     * time is a raw long with no unit conversion and no default taken from the current clock. An
     * instance that is never given a time keeps 0.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getBmi() {
        return bmi;
    }

    public void setBmi(double bmi) {
        this.bmi = bmi;
    }

    public double getBodyFatPercent() {
        return bodyFatPercent;
    }

    public void setBodyFatPercent(double bodyFatPercent) {
        this.bodyFatPercent = bodyFatPercent;
    }

    public double getSubcutaneousFatPercent() {
        return subcutaneousFatPercent;
    }

    public void setSubcutaneousFatPercent(double subcutaneousFatPercent) {
        this.subcutaneousFatPercent = subcutaneousFatPercent;
    }

    public double getVisceralFat() {
        return visceralFat;
    }

    public void setVisceralFat(double visceralFat) {
        this.visceralFat = visceralFat;
    }

    public double getMusclePercent() {
        return musclePercent;
    }

    public void setMusclePercent(double musclePercent) {
        this.musclePercent = musclePercent;
    }

    public int getBmr() {
        return bmr;
    }

    public void setBmr(int bmr) {
        this.bmr = bmr;
    }

    public double getBoneMass() {
        return boneMass;
    }

    public void setBoneMass(double boneMass) {
        this.boneMass = boneMass;
    }

    public double getMoisturePercent() {
        return moisturePercent;
    }

    public void setMoisturePercent(double moisturePercent) {
        this.moisturePercent = moisturePercent;
    }

    public double getPhysicalAge() {
        return physicalAge;
    }

    public void setPhysicalAge(double physicalAge) {
        this.physicalAge = physicalAge;
    }

    public double getProteinPercent() {
        return proteinPercent;
    }

    public void setProteinPercent(double proteinPercent) {
        this.proteinPercent = proteinPercent;
    }

    public double getSmPercent() {
        return smPercent;
    }

    public void setSmPercent(double smPercent) {
        this.smPercent = smPercent;
    }

    /**
     * electrode is the only field with a non-default starting value, 4, set when the object is
     * constructed. The setter replaces it with any int, including 0 or a negative number, without
     * checking.
     */
    public int getElectrode() {
        return electrode;
    }

    public void setElectrode(int electrode) {
        this.electrode = electrode;
    }

    public double getImp() {
        return imp;
    }

    public void setImp(double imp) {
        this.imp = imp;
    }

    public double getImp2() {
        return imp2;
    }

    public void setImp2(double imp2) {
        this.imp2 = imp2;
    }

    public double getImp3() {
        return imp3;
    }

    public void setImp3(double imp3) {
        this.imp3 = imp3;
    }

    public double getImp4() {
        return imp4;
    }

    public void setImp4(double imp4) {
        this.imp4 = imp4;
    }

    public double getImp5() {
        return imp5;
    }

    public void setImp5(double imp5) {
        this.imp5 = imp5;
    }

    /**
     * Returns the nested record itself, which is null until setExtData is called. After clone, the
     * copy and the original return the same ICWeightExtData object, so a change to its fields made
     * through either one is visible through both.
     */
    public ICWeightExtData getExtData() {
        return extData;
    }

    /**
     * Keeps the reference that is passed in, so later changes the caller makes to that object show
     * up here as well. Passing null clears it.
     */
    public void setExtData(ICWeightExtData extData) {
        this.extData = extData;
    }
    public int getData_calc_type() {
        return data_calc_type;
    }

    public void setData_calc_type(int data_calc_type) {
        this.data_calc_type = data_calc_type;
    }

    /**
     * bfa_type is an enum reference that defaults to null, while data_calc_type beside it is a
     * plain int that defaults to 0. Neither setter checks its value.
     */
    public ICConstant.ICBFAType getBfa_type() {
        return bfa_type;
    }

    public void setBfa_type(ICConstant.ICBFAType bfa_type) {
        this.bfa_type = bfa_type;
    }

    public double getBodyScore() {
        return bodyScore;
    }

    public void setBodyScore(double bodyScore) {
        this.bodyScore = bodyScore;
    }

    public int getBodyType() {
        return bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public double getTargetWeight() {
        return targetWeight;
    }

    public void setTargetWeight(double targetWeight) {
        this.targetWeight = targetWeight;
    }

    public double getBfmControl() {
        return bfmControl;
    }

    public void setBfmControl(double bfmControl) {
        this.bfmControl = bfmControl;
    }

    public double getFfmControl() {
        return ffmControl;
    }

    public void setFfmControl(double ffmControl) {
        this.ffmControl = ffmControl;
    }

    public double getWeightControl() {
        return weightControl;
    }

    public void setWeightControl(double weightControl) {
        this.weightControl = weightControl;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getImpendenceType() {
        return impendenceType;
    }

    public void setImpendenceType(int impendenceType) {
        this.impendenceType = impendenceType;
    }

    public int getImpendenceProperty() {
        return impendenceProperty;
    }

    public void setImpendenceProperty(int impendenceProperty) {
        this.impendenceProperty = impendenceProperty;
    }

    /**
     * Returns the stored list itself, not a copy, and returns null until a list has been set.
     * Adding to or removing from the returned list changes this object's data.
     */
    public List<Double> getImpendences() {
        return impendences;
    }

    /**
     * Keeps the caller's list by reference. clone shares it as well, so a single List can end up
     * behind several ICWeightData objects.
     */
    public void setImpendences(List<Double> impendences) {
        this.impendences = impendences;
    }

    /**
     * Overrides Object.clone with a public method and a covariant return type, so callers get an
     * ICWeightData without a cast.
     */
    @Override
    public ICWeightData clone() {
        try {
            // Object.clone copies each field value. Primitives are duplicated, while extData,
            // impendences, userId and bfa_type are copied as references, so the copy shares the
            // nested record and the list with the original.
            return (ICWeightData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Because the class implements Cloneable, Object.clone does not throw here. This
            // branch exists only to handle the checked exception: it prints the trace and returns
            // null.
            e.printStackTrace();
            return null;
        }
    }

    // 标准体重
    public double weightStandard;
    // 标准脂肪
    public double bfmStandard;
    // 标准BMI
    public double bmiStandard;
    // 标准肌肉
    public double smmStandard;
    // 标准除脂体重
    public double ffmStandard;
    // 标准体脂率
    public double bfpStandard;
    // 标准基础代谢
    public int bmrStandard;
    // BMI 最大值
    public double bmiMax;
    // BMI 最小值
    public double bmiMin;
    // 脂肪 最大值
    public double bfmMax;
    // 脂肪 最小值
    public double bfmMin;
    // 体脂率 最大值
    public double bfpMax;
    // 体脂率 最小值
    public double bfpMin;
    // 体重 最大值
    public double weightMax;
    // 体重 最小值
    public double weightMin;
    // 肌肉 最大值
    public double smmMax;
    // 肌肉 最小值
    public double smmMin;
    // 骨量 最大值
    public double boneMax;
    // 骨量 最小值
    public double boneMin;
    // 基础代谢 最大值
    public int bmrMax;
    // 基础代谢 最小值
    public int bmrMin;
    // 水分数量
    public double waterMassMax;
    /**
     * Each Max/Min pair is made of two independent doubles that nothing keeps in order. A setter
     * can leave Min above Max, and any reader that compares a value against the pair has to cope
     * with that.
     */
    public double waterMassMin;
    // 蛋白质数量
    public double proteinMassMax;
    public double proteinMassMin;
    // 肌肉量
    public double muscleMassMax;
    /**
     * muscleMassMin, like every range field here, reads 0 until it is set, so a range that was
     * never filled reads as 0 to 0.
     */
    public double muscleMassMin;
    // 骨骼肌指数
    public double smi;
    // 肥胖等级
    public int obesityDegree;

    /**
     * The standard values are stored and returned unchanged and are not computed from weight, bmi
     * or any other field. Fields declared after clone are still part of every instance, so clone
     * copies them and toString prints them like the earlier ones.
     */
    public double getWeightStandard() {
        return weightStandard;
    }

    public void setWeightStandard(double weightStandard) {
        this.weightStandard = weightStandard;
    }

    public double getBfmStandard() {
        return bfmStandard;
    }

    public void setBfmStandard(double bfmStandard) {
        this.bfmStandard = bfmStandard;
    }

    public double getBmiStandard() {
        return bmiStandard;
    }

    public void setBmiStandard(double bmiStandard) {
        this.bmiStandard = bmiStandard;
    }

    public double getSmmStandard() {
        return smmStandard;
    }

    public void setSmmStandard(double smmStandard) {
        this.smmStandard = smmStandard;
    }

    public double getFfmStandard() {
        return ffmStandard;
    }

    public void setFfmStandard(double ffmStandard) {
        this.ffmStandard = ffmStandard;
    }

    public double getSmi() {
        return smi;
    }

    public void setSmi(double smi) {
        this.smi = smi;
    }

    public int getObesityDegree() {
        return obesityDegree;
    }

    public void setObesityDegree(int obesityDegree) {
        this.obesityDegree = obesityDegree;
    }

    public double getBfpStandard() {
        return bfpStandard;
    }

    public void setBfpStandard(double bfpStandard) {
        this.bfpStandard = bfpStandard;
    }

    public int getBmrStandard() {
        return bmrStandard;
    }

    public void setBmrStandard(int bmrStandard) {
        this.bmrStandard = bmrStandard;
    }

    /**
     * bmiMax and bmiMin are kept apart from bmiStandard and bmi. For example, setting bmi to 31.2
     * changes neither bound nor obesityDegree, so those must be set by whatever code produces the
     * result.
     */
    public double getBmiMax() {
        return bmiMax;
    }

    public void setBmiMax(double bmiMax) {
        this.bmiMax = bmiMax;
    }

    public double getBmiMin() {
        return bmiMin;
    }

    public void setBmiMin(double bmiMin) {
        this.bmiMin = bmiMin;
    }

    public double getBfmMax() {
        return bfmMax;
    }

    public void setBfmMax(double bfmMax) {
        this.bfmMax = bfmMax;
    }

    public double getBfmMin() {
        return bfmMin;
    }

    public void setBfmMin(double bfmMin) {
        this.bfmMin = bfmMin;
    }

    public double getBfpMax() {
        return bfpMax;
    }

    public void setBfpMax(double bfpMax) {
        this.bfpMax = bfpMax;
    }

    public double getBfpMin() {
        return bfpMin;
    }

    public void setBfpMin(double bfpMin) {
        this.bfpMin = bfpMin;
    }

    public double getWeightMax() {
        return weightMax;
    }

    public void setWeightMax(double weightMax) {
        this.weightMax = weightMax;
    }

    public double getWeightMin() {
        return weightMin;
    }

    public void setWeightMin(double weightMin) {
        this.weightMin = weightMin;
    }

    public double getSmmMax() {
        return smmMax;
    }

    public void setSmmMax(double smmMax) {
        this.smmMax = smmMax;
    }

    public double getSmmMin() {
        return smmMin;
    }

    public void setSmmMin(double smmMin) {
        this.smmMin = smmMin;
    }

    public double getBoneMax() {
        return boneMax;
    }

    public void setBoneMax(double boneMax) {
        this.boneMax = boneMax;
    }

    public double getBoneMin() {
        return boneMin;
    }

    public void setBoneMin(double boneMin) {
        this.boneMin = boneMin;
    }

    /**
     * bmrMax and bmrMin are ints, like bmr and bmrStandard, while most other ranges are doubles.
     * Any fractional value therefore has to be rounded by the caller before it is stored.
     */
    public int getBmrMax() {
        return bmrMax;
    }

    public void setBmrMax(int bmrMax) {
        this.bmrMax = bmrMax;
    }

    public int getBmrMin() {
        return bmrMin;
    }

    public void setBmrMin(int bmrMin) {
        this.bmrMin = bmrMin;
    }

    public double getWaterMassMax() {
        return waterMassMax;
    }

    public void setWaterMassMax(double waterMassMax) {
        this.waterMassMax = waterMassMax;
    }

    public double getWaterMassMin() {
        return waterMassMin;
    }

    public void setWaterMassMin(double waterMassMin) {
        this.waterMassMin = waterMassMin;
    }

    public double getProteinMassMax() {
        return proteinMassMax;
    }

    public void setProteinMassMax(double proteinMassMax) {
        this.proteinMassMax = proteinMassMax;
    }

    public double getProteinMassMin() {
        return proteinMassMin;
    }

    public void setProteinMassMin(double proteinMassMin) {
        this.proteinMassMin = proteinMassMin;
    }

    public double getMuscleMassMax() {
        return muscleMassMax;
    }

    public void setMuscleMassMax(double muscleMassMax) {
        this.muscleMassMax = muscleMassMax;
    }

    public double getMuscleMassMin() {
        return muscleMassMin;
    }

    public void setMuscleMassMin(double muscleMassMin) {
        this.muscleMassMin = muscleMassMin;
    }

    /**
     * userId is a boxed Long that starts as null. Assigning getUserId() to a primitive long
     * unboxes it and throws a NullPointerException when no id was set.
     */
    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Lists every field, but in an order grouped differently from the declarations. extData is
     * written through ICWeightExtData.toString and impendences through the List's own toString,
     * and a null reference is printed as the text null.
     */
    @Override
    public String toString() {
        // The string is built by hand-written concatenation, not by reflection, so a newly added
        // field is left out of this output until it is listed here.
        return "ICWeightData{" +
                "userId=" + userId +
                ", isStabilized=" + isStabilized +
                ", weight_g=" + weight_g +
                ", weight_kg=" + weight_kg +
                ", weight_lb=" + weight_lb +
                ", weight_st=" + weight_st +
                ", weight_st_lb=" + weight_st_lb +
                ", precision_kg=" + precision_kg +
                ", precision_lb=" + precision_lb +
                ", precision_st_lb=" + precision_st_lb +
                ", kg_scale_division=" + kg_scale_division +
                ", lb_scale_division=" + lb_scale_division +
                ", temperature=" + temperature +
                ", isSupportHR=" + isSupportHR +
                ", hr=" + hr +
                ", time=" + time +
                ", bmi=" + bmi +
                ", bodyFatPercent=" + bodyFatPercent +
                ", subcutaneousFatPercent=" + subcutaneousFatPercent +
                ", visceralFat=" + visceralFat +
                ", musclePercent=" + musclePercent +
                ", bmr=" + bmr +
                ", boneMass=" + boneMass +
                ", moisturePercent=" + moisturePercent +
                ", physicalAge=" + physicalAge +
                ", proteinPercent=" + proteinPercent +
                ", smPercent=" + smPercent +
                ", electrode=" + electrode +
                ", bodyScore=" + bodyScore +
                ", bodyType=" + bodyType +
                ", targetWeight=" + targetWeight +
                ", bfmControl=" + bfmControl +
                ", ffmControl=" + ffmControl +
                ", weightControl=" + weightControl +
                ", weightStandard=" + weightStandard +
                ", bfmStandard=" + bfmStandard +
                ", bmiStandard=" + bmiStandard +
                ", smmStandard=" + smmStandard +
                ", ffmStandard=" + ffmStandard +
                ", bfpStandard=" + bfpStandard +
                ", bmrStandard=" + bmrStandard +
                ", bmiMax=" + bmiMax +
                ", bmiMin=" + bmiMin +
                ", bfmMax=" + bfmMax +
                ", bfmMin=" + bfmMin +
                ", bfpMax=" + bfpMax +
                ", bfpMin=" + bfpMin +
                ", weightMax=" + weightMax +
                ", weightMin=" + weightMin +
                ", smmMax=" + smmMax +
                ", smmMin=" + smmMin +
                ", boneMax=" + boneMax +
                ", boneMin=" + boneMin +
                ", bmrMax=" + bmrMax +
                ", bmrMin=" + bmrMin +
                ", waterMassMax=" + waterMassMax +
                ", waterMassMin=" + waterMassMin +
                ", proteinMassMax=" + proteinMassMax +
                ", proteinMassMin=" + proteinMassMin +
                ", muscleMassMax=" + muscleMassMax +
                ", muscleMassMin=" + muscleMassMin +
                ", smi=" + smi +
                ", obesityDegree=" + obesityDegree +
                ", state=" + state +
                ", imp=" + imp +
                ", imp2=" + imp2 +
                ", imp3=" + imp3 +
                ", imp4=" + imp4 +
                ", imp5=" + imp5 +
                ", extData=" + extData +
                ", data_calc_type=" + data_calc_type +
                ", bfa_type=" + bfa_type +
                ", impendenceType=" + impendenceType +
                ", impendenceProperty=" + impendenceProperty +
                ", impendences=" + impendences +
                '}';
    }
}
