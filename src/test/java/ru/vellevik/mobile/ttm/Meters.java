package ru.vellevik.mobile.ttm;

import ru.vellevik.stubs.Meter;

/** Stand-in meters with just what the finder and the device's connect and poll read. */
final class Meters {

    private Meters() {
    }

    /** A TV7 below 05.00: detection at input register 0, everything else through 0x48. */
    static Meter tv7(int address, int serial) {
        Meter meter = new Meter(address) {
            @Override
            protected byte[] readWrite48(int startR, int lenR, int startW, byte[] dataW) {
                return input(startR, lenR);
            }
        };
        meter.apply("ir 0 zero 8250");
        meter.apply("ir 0 u16 0x1702 zero 8 u32 " + serial);
        return meter;
    }

    static Meter piterflow(int address, int serial) {
        Meter meter = new Meter(address);
        meter.apply("ir 0 zero 2008");
        meter.apply("ir 0 u16 0x1701");
        meter.apply("ir 570 u32 " + serial);
        return meter;
    }
}
