package com.galmetra.lib.base.base

import android.os.Bundle

/** A screen with a presenter: created before initView and startLoad, detached on destroy. */
abstract class BaseMvpActivity<P : BasePresenter<*>> : BaseActivity() {

    protected lateinit var mPresenter: P

    abstract fun createPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        mPresenter = createPresenter()
        (mPresenter as BasePresenter<Any>).attachView(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        mPresenter.detachView()
        super.onDestroy()
    }
}
