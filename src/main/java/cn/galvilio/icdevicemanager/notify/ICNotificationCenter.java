package cn.galvilio.icdevicemanager.notify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Static registry from an event class to its callbacks, kept in subscription order.
 */
public class ICNotificationCenter {
    private static HashMap<Class, List<ICNotificationCallBack>> notifyCenterMap = new HashMap<Class, List<ICNotificationCallBack>>();

    /**
     * Only recreates the map after deInit, so existing subscriptions survive repeated calls.
     */
    public static void initCenter() {
        if (notifyCenterMap == null) {
            notifyCenterMap = new HashMap<>();
        }
    }

    /**
     * Drops every subscription; subscribe and both posts then do nothing until initCenter runs
     * again.
     */
    public static void deInit() {
        if (notifyCenterMap == null) return;
        notifyCenterMap.clear();
        notifyCenterMap = null;
    }

    public interface ICNotificationCallBack {
        public void onNotificationCallBack(ICBaseEvent event);
    }

    /**
     * Duplicates are not checked, so a callback subscribed twice is called twice per event.
     */
    public static void subscribe(Class event, ICNotificationCallBack callBack) {
        if (notifyCenterMap == null) {
            return;
        }
        List<ICNotificationCallBack> callBackList;
        if (notifyCenterMap.containsKey(event)) {
            callBackList = notifyCenterMap.get(event);
        } else {
            callBackList = new ArrayList<>();
            notifyCenterMap.put(event, callBackList);
        }
        callBackList.add(callBack);
    }

    /**
     * Dispatches under the given key, whatever the model's own class. A throwing callback stops
     * the loop and the exception reaches the caller.
     */
    public static void post(Class event, ICBaseEvent model) {
        if (notifyCenterMap == null) {
            return;
        }
        if (notifyCenterMap.containsKey(event)) {
            List<ICNotificationCallBack> list = notifyCenterMap.get(event);
            for (ICNotificationCallBack callBack : new ArrayList<>(list)) {
                callBack.onNotificationCallBack(model);
            }

        }
    }

    /**
     * Keys on the exact runtime class, so subscribers of a superclass never see subclass events.
     */
    public static void post(ICBaseEvent model) {
        if (notifyCenterMap == null) {
            return;
        }
        try {

            Class eventClass = model.getClass();
            if (notifyCenterMap.containsKey(eventClass)) {
                // A copy: callbacks subscribed or unsubscribed during dispatch leave this pass as
                // it began.
                List<ICNotificationCallBack> list = new ArrayList<>(notifyCenterMap.get(eventClass));
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).onNotificationCallBack(model);
                }
            }
        } catch (Exception e) {
            // A throwing callback skips the remaining callbacks but does not reach the caller.
            e.printStackTrace();
        }

    }

    public static void unsubscribe(Class event, ICNotificationCallBack callBack) {
        // After deInit the map is null; the resulting exception is caught here and printed.
        try {
            if (notifyCenterMap.containsKey(event)) {
                List<ICNotificationCallBack> list = notifyCenterMap.get(event);
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(callBack)) {
                        list.remove(callBack);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first equal entry from each event's list.
     */
    public static void unsubscribe(ICNotificationCallBack callBack) {
        if (notifyCenterMap == null) {
            return;
        }
        if (notifyCenterMap.size() > 0) {
            Collection<List<ICNotificationCallBack>> allValues = notifyCenterMap.values();
            for (List<ICNotificationCallBack> list : allValues) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(callBack)) {
                        list.remove(callBack);
                        break;
                    }
                }
            }
        }
    }


}
