package okhttp3;

import androidx.annotation.Nullable;

import java.net.InetSocketAddress;

/**
 * Extras a request carries as a tag; with recordAddress, the address it connected to is kept.
 */
public final class Addons {
    private boolean recordAddress;
    private volatile InetSocketAddress address;

    private Addons() {
    }

    public static Addons create() {
        return new Addons();
    }

    public Addons recordAddress() {
        recordAddress = true;
        return this;
    }

    boolean isRecordAddress() {
        return recordAddress;
    }

    void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    @Nullable
    public InetSocketAddress getAddress() {
        return address;
    }
}
