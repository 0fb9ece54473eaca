package com.melnovio.common.overwrite;

import io.reactivex.Observer;
import io.reactivex.internal.observers.BasicIntQueueDisposable;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Represents a fuseable container for a single value to be emitted to an {@link Observer}.
 *
 * @param <T> the value type
 */
public class DeferredScalarDisposable<T> extends BasicIntQueueDisposable<T> {

    /** Serial version ID. */
    private static final long serialVersionUID = -5502432239815349361L;

    /** The delivery target. */
    protected final Observer<? super T> downstream;

    /** The value held for a fused consumer until it is polled. */
    protected T value;

    /**
     * State codes; the field holds exactly one of them at a time (0 before any fusion or signal),
     * but the terminal checks below test several at once as a bit mask.
     */
    static final int CANCELLED = 4;
    static final int FUSED = 8;
    static final int HAS_VALUE = 16;
    static final int CONSUMED = 32;

    /**
     * Creates a DeferredScalarDisposable by wrapping the given Observer.
     *
     * @param downstream the actual consumer
     */
    public DeferredScalarDisposable(Observer<? super T> downstream) {
        this.downstream = downstream;
    }

    static final int COMPLETE = 2;

    @Override
    public final int requestFusion(int mode) {
        // Only async fusion is granted. A sync-only request gets NONE and the value is pushed
        // through onNext instead.
        if ((mode & ASYNC) != 0) {
            lazySet(FUSED);
            return ASYNC;
        }
        return NONE;
    }

    /**
     * Test the current disposable state.
     *
     * @return true if cancelled
     */
    @Override
    public final boolean isDisposed() {
        // True only in CANCELLED. A completed or consumed container still reports not disposed.
        return get() == CANCELLED;
    }

    /**
     * Tries to switch to the cancelled state.
     *
     * @return false if the state was already cancelled
     */
    public final boolean tryCancel() {
        // getAndSet makes the switch atomic, so among racing callers only the first gets true.
        return getAndSet(CANCELLED) != CANCELLED;
    }


    @io.reactivex.annotations.Nullable
    @Override
    public final T poll() throws Exception {
        // A value is handed out once: the state moves to CONSUMED, so a second poll returns null.
        if (get() == HAS_VALUE) {
            T v = value;
            value = null;
            lazySet(CONSUMED);
            return v;
        }
        return null;
    }


    @Override
    public final boolean isEmpty() {
        return get() != HAS_VALUE;
    }


    @Override
    public final void clear() {
        lazySet(CONSUMED);
        value = null;
    }

    /**
     * Indicate an onNext with the given non-null value will be sent
     * followed by an onCompleted event.
     *
     * @param value the value to emit, not null
     */
    public final void emit(T value) {
        int state = get();
        // States 0 and FUSED pass; any delivered, completed or cancelled state makes emit a no-op.
        if ((state & (COMPLETE | CANCELLED | HAS_VALUE | CONSUMED)) != 0) {
            return;
        }
        Observer<? super T> downstream = this.downstream;
        // In fused mode the value is parked for poll, and onNext(null) only tells the consumer to
        // pull it.
        if (state == FUSED) {
            this.value = value;
            lazySet(HAS_VALUE);
            downstream.onNext(null); // signals that a value is ready to be polled
        } else {
            lazySet(COMPLETE);
            downstream.onNext(value);
        }
        // Downstream may cancel from inside onNext, and then onComplete is skipped.
        if (get() != CANCELLED) {
            downstream.onComplete();
        }
        // otherwise, the consumer has cancelled and no completion is sent
    }

    /**
     * Indicate an onCompleted event without any value has happened.
     */
    public final void complete() {
        if ((get() & (COMPLETE | CANCELLED | HAS_VALUE | CONSUMED)) != 0) {
            return;
        }
        lazySet(COMPLETE);
        downstream.onComplete();
    }

    /**
     * Signals the given exception, or reports it if the state is already terminal.
     *
     * @param t the throwable to signal, not null (not verified)
     */
    public final void error(Throwable t) {
        // A late error cannot reach downstream, so it goes to the global handler instead of being
        // dropped.
        if ((get() & (COMPLETE | CANCELLED | HAS_VALUE | CONSUMED)) != 0) {
            reportError(t);
            return;
        }
        lazySet(COMPLETE);
        downstream.onError(t);
    }

    @Override
    public void dispose() {
        set(CANCELLED);
        // Dropping the parked value stops a cancelled fused consumer from holding it.
        value = null;
    }

    protected void reportError(Throwable throwable) {
        RxJavaPlugins.onError(throwable);
    }
}
