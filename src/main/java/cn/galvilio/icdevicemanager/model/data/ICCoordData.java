package cn.galvilio.icdevicemanager.model.data;

/**
 * 重心坐标
 */
public class ICCoordData {
    // 时间
    public long time;
    // X坐标
    public int x;
    // Y坐标
    public int y;

    public void setTime(long time) {
        this.time = time;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
