package app.rfid2;

/**
 * Five public mutable counters, all starting at zero, with no synchronization.
 */
public final class Counters {
    public int first = 0;

    public int second = 0;

    public int third = 0;

    public int fourth = 0;

    public int fifth = 0;
}
