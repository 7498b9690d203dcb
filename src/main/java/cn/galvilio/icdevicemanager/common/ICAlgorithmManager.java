// calc is a plain stand-in for the device maker's body-composition algorithm, which cannot be had:
// it leaves the weight data as it is. getBMI is computed for real.
package cn.galvilio.icdevicemanager.common;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

/**
 * 算法
 */
public class ICAlgorithmManager {

    /**
     * BMI = weight / (height in metres)^2, rounded to one decimal. For example 60 kg and 170 cm
     * give 20.8.
     */
    public static float getBMI(float weightKg, int height) {
        float h = height / 100.0f;
        float bmi = weightKg / (h * h);
        return Math.round(bmi * 10) / 10.0f;
    }

    /**
     * Stand-in: returns weightData unchanged, with no body-composition values filled in.
     */
    public static ICWeightData calc(ICUserInfo userInfo, ICWeightData weightData) {
        return weightData;
    }
}
