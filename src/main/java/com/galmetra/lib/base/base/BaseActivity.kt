package com.galmetra.lib.base.base

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.galmetra.lib.base.R

/**
 * Base of every screen: sets the layout, then runs initImmersionBar, initData, initView and
 * startLoad in this order. The back key goes to onBackPressedSupport.
 */
abstract class BaseActivity : AppCompatActivity() {

    protected lateinit var mContext: Context

    abstract fun layoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        setContentView(layoutId())
        initImmersionBar()
        initData()
        initView()
        startLoad()
    }

    open fun initImmersionBar() {
        ImmersionBar.with(this).statusBarColor(R.color.white).statusBarDarkFont(true).fitsSystemWindows(true).init()
    }

    open fun initData() {}

    open fun initView() {}

    open fun startLoad() {}

    override fun onBackPressed() {
        onBackPressedSupport()
    }

    open fun onBackPressedSupport() {
        finish()
    }

    /** Sets the text of the base title bar. */
    fun setActTitle(title: CharSequence) {
        findViewById<TextView>(R.id.tvBaseTitle).text = title
    }

    /** Shows the base title bar's left icon; tapping it acts as the back key. */
    fun setLeftViewShowAndListener(@DrawableRes iconRes: Int) {
        findViewById<ImageView>(R.id.ivBaseTitleLeft).apply {
            setImageResource(iconRes)
            visibility = View.VISIBLE
            setOnClickListener { onBackPressedSupport() }
        }
    }
}
