/*
 * Holds at most one loaded ad together with its source, scene, extra value and store time. Writes,
 * takes and releases lock on the slot itself, so a take or detach hands out the ad and empties the
 * slot in one step. The plain getters and setExtra do not take the lock.
 */
package com.melnovio.common.ad;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melnovio.common.ad.entity.AdsInfo;

import java.util.concurrent.atomic.AtomicReference;

public class AdSlot<T> {
    private T ad;
    private AdsInfo.AdListBean.AdSourceBean source;
    private long timestamp;
    private Object extra;
    private String scene;

    /**
     * Callers hold the slot's lock when calling this. A timestamp of 0 marks an empty slot.
     */
    private void reset() {
        this.ad = null;
        this.source = null;
        this.scene = null;
        this.extra = null;
        this.timestamp = 0;
    }
    public void clear() {
        synchronized (this) {
            this.reset();
        }
    }

    public void releaseIfSame(T ad) {
        synchronized (this) {
            // Compares by identity: a different ad instance leaves the slot untouched.
            if (this.ad == ad) {
                this.reset();
            }
        }
    }

    private void copyTo(AdSlot<T> dst) {
        dst.ad = this.ad;
        dst.source = this.source;
        dst.scene = this.scene;
        dst.extra = this.extra;
        dst.timestamp = this.timestamp;
    }

    /**
     * The copy is made and this slot emptied under one lock, so the ad belongs to exactly one slot
     * afterwards. Detaching an empty slot returns an empty slot.
     */
    public AdSlot<T> detach() {
        AdSlot<T> out = new AdSlot<>();
        synchronized (this) {
            this.copyTo(out);
            this.reset();
        }
        return out;
    }

    public void release(T ad) {
        this.releaseIfSame(ad);
    }

    public T getAd() {
        return ad;
    }

    /**
     * Returns null when the slot is empty.
     */
    public T take() {
        synchronized (this) {
            T captured = this.ad;
            this.reset();
            return captured;
        }
    }

    public T takeWithExtra(AtomicReference<Object> extraToCapture) {
        synchronized (this) {
            T captured = this.ad;
            // The extra is written to the caller's reference before reset clears it.
            extraToCapture.set(this.extra);
            this.reset();
            return captured;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Object getExtra() {
        return extra;
    }

    public String getScene() {
        return scene;
    }

    public AdsInfo.AdListBean.AdSourceBean getSource() {
        return source;
    }

    /**
     * Needs both the ad and its source.
     */
    public boolean isReady() {
        return ad != null && source != null;
    }

    public boolean isDifferent(T ad) {
        synchronized (this) {
            return this.ad != ad;
        }
    }

    /**
     * Stores the ad with a null scene.
     */
    public void set(@NonNull T ad, @NonNull AdsInfo.AdListBean.AdSourceBean source) {
        setWithScene(ad, source, null);
    }

    public void setWithScene(@NonNull T ad, @NonNull AdsInfo.AdListBean.AdSourceBean source, @Nullable String scene) {
        synchronized (this) {
            this.ad = ad;
            this.source = source;
            this.scene = scene;
            // Milliseconds since the epoch. The extra is not touched here, so an extra set earlier
            // survives a new set until the slot is reset.
            this.timestamp = System.currentTimeMillis();
        }
    }

    public void setExtra(Object ext) {
        this.extra = ext;
    }
}
