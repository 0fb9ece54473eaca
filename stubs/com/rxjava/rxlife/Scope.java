// Stand-in for RxLife's Scope (com.rxjava.rxlife, not served): where a subscription lives and ends.
package com.rxjava.rxlife;

import io.reactivex.disposables.Disposable;

public interface Scope {
    void onScopeStart(Disposable d);

    void onScopeEnd();
}
