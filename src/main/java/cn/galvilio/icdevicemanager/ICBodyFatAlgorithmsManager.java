package cn.galvilio.icdevicemanager;

import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

/**
 * 体脂算法
 */
public interface ICBodyFatAlgorithmsManager {
    /**
     * 根据用户信息重新计算体脂数据
     */
    ICWeightData reCalcBodyFatWithWeightData(ICWeightData weightData, ICUserInfo userInfo);
}
