package cn.galvilio.icdevicemanager.notify;

public class ICBaseEvent {
    private static final Integer ___lock = 1;
    private static Integer eventIdCounter = 1;

    public Integer eventId;

    /**
     * Each event takes the next id from one shared counter, so ids start at 1 and rise by one.
     */
    public ICBaseEvent() {
        synchronized (___lock) {
            this.eventId = eventIdCounter;
            eventIdCounter = eventIdCounter + 1;
        }
    }

}
