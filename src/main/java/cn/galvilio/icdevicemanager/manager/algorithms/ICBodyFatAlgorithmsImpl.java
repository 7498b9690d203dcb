/*
 * Singleton entry point that recalculates body-fat values for a weight reading by delegating to
 * ICAlgorithmManager.calc, passing the user info first. shared() creates the instance lazily under
 * a lock, and deInit drops it so the next call makes a new one.
 */
package cn.galvilio.icdevicemanager.manager.algorithms;

import cn.galvilio.icdevicemanager.ICBodyFatAlgorithmsManager;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;

public class ICBodyFatAlgorithmsImpl implements ICBodyFatAlgorithmsManager {
    private static ICBodyFatAlgorithmsImpl instance = null;

    private static final Integer LOCK = 1;

    public static ICBodyFatAlgorithmsImpl shared() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ICBodyFatAlgorithmsImpl();
            }
        }

        return instance;
    }
    public static void deInit(){
        instance = null;
    }

    @Override
    public ICWeightData reCalcBodyFatWithWeightData(ICWeightData weightData, ICUserInfo userInfo) {
        // If either input is missing, the method returns null instead of a result.
        if (weightData == null || userInfo == null){
            return null;
        }
        return ICAlgorithmManager.calc(userInfo,weightData);
    }
}
