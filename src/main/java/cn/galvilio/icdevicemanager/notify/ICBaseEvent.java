package cn.galvilio.icdevicemanager.notify;

public class ICBaseEvent {
    private static final Integer LOCK = 1;
    private static Integer eventIdCounter = 1;

    public Integer eventId;

    /**
     * Each event takes the next id from one shared counter, so ids start at 1 and rise by one.
     */
    public ICBaseEvent() {
        synchronized (LOCK) {
            this.eventId = eventIdCounter;
            eventIdCounter = eventIdCounter + 1;
        }
    }

}
