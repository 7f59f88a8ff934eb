package com.galmetra.lib.base.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Holds the view while attached and disposes every subscription on detach. */
open class BasePresenter<V> {

    var mRootView: V? = null
        private set

    private val subscriptions = CompositeDisposable()

    fun attachView(view: V) {
        mRootView = view
    }

    fun detachView() {
        mRootView = null
        subscriptions.clear()
    }

    fun addSubscription(disposable: Disposable) {
        subscriptions.add(disposable)
    }
}
