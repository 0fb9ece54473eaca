// Stand-in for RxLife's SingleLife (com.rxjava.rxlife, not served): a Single whose subscription ends with its scope.
package com.rxjava.rxlife;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public final class SingleLife<T> {
    private final Single<T> upstream;
    private final Scope scope;

    SingleLife(Single<T> upstream, Scope scope) {
        this.upstream = upstream;
        this.scope = scope;
    }

    public Disposable subscribe(Consumer<? super T> onSuccess, Consumer<? super Throwable> onError) {
        return upstream.doOnSubscribe(scope::onScopeStart)
                .doFinally(scope::onScopeEnd)
                .subscribe(onSuccess, onError);
    }
}
