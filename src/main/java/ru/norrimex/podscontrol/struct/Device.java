package ru.norrimex.podscontrol.struct;

public class Device {
    private String mac;
    private String name;

    public Device(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    /**
     * The device list shows this text in each row.
     */
    @Override
    public String toString() {
        return name;
    }
}
