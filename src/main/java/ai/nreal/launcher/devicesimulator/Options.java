package ai.nreal.launcher.devicesimulator;

import android.graphics.Rect;

public class Options {
    private Rect crop;
    private int maxSize;
    private boolean sendFrameMeta = true;
    private int bitRate = 8000000;
    private String name = "DeviceSimulator";

    /**
     * The part of the device's screen to show, for the device in its natural orientation; null for
     * all of it.
     */
    public Rect getCrop() {
        return crop;
    }

    public void setCrop(Rect crop) {
        this.crop = crop;
    }

    /**
     * The bound of the video's longer side, a multiple of 8; 0 for none.
     */
    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean getSendFrameMeta() {
        return sendFrameMeta;
    }

    public void setSendFrameMeta(boolean sendFrameMeta) {
        this.sendFrameMeta = sendFrameMeta;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * The name of the simulated device's display.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
