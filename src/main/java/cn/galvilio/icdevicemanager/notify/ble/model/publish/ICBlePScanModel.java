package cn.galvilio.icdevicemanager.notify.ble.model.publish;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ICBlePScanModel extends ICBlePBaseModel {
    public enum ICBlePScanType {
        ICBlePScanTypeScanDevice,
        ICBlePScanTypeDiscoverService,
        ICBlePScanTypeDiscoverCharacteristic,
    }
    public ICBlePScanType type;
    private HashMap<String , List<String> > _uuids = new HashMap<>();

    /**
     * A shallow copy: the characteristic lists are shared, so changing one changes this model.
     */
    public Map<String, List<String> > characteristics(){
        return (HashMap<String, List<String>>) _uuids.clone();
    }

    /**
     * Returns a new list in HashMap order, not insertion order.
     */
    public List<String> services(){
        Set<String> services = _uuids.keySet();
        List<String>  uuids = new ArrayList<>();
        for (String service:services) {
            uuids.add(service);
        }
        return uuids;
    }
    /**
     * Null or empty service names are ignored; null characteristics become an empty list; an
     * existing entry is replaced.
     */
    public  void setService(String service , List<String > characteristics){
        if (service == null ||service.length() == 0)
        {
            return;
        }
        if(_uuids==null){
            _uuids = new HashMap<>();
        }

        if (characteristics==null){
            characteristics = new ArrayList<>();
        }
        _uuids.put(service , characteristics);
    }
    /**
     * A service already present has its characteristics reset to an empty list.
     */
    public void addServices(List<String> services){
        if (services == null||services.size() ==0)
        {
            return;
        }
        if(_uuids==null){
            _uuids = new HashMap<>();
        }
        for (String service:services
             ) {
            _uuids.put(service , new ArrayList<String>());
        }
    }
}
