/*
 * Provides the base activity that each screen builds on. In onCreate it applies the configured
 * theme, inflates the layout, locks portrait orientation and registers the activity with
 * ActivityCollector. It then calls the hooks in a fixed order: initImmersionBar, initExtra, then
 * initComponents, which runs initData and then initView. onDestroy removes the activity from
 * ActivityCollector. A lazily created map caches views by id.
 */
package com.xt.powersave.relaxed.ui.base

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.config.ThemeConfig
import com.xt.powersave.relaxed.util.ActivityCollector
import java.util.HashMap

/**
 * @classname         BaseRelaxActivity
 * @description       只管布局
 */
abstract class BaseRelaxActivity : AppCompatActivity() {

    /**
     * The theme is set before super.onCreate and setContentView so that the inflated views pick it
     * up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 设置主题
        setTheme(ThemeConfig.themeRes())
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } catch (e: Exception) {
        }

        // 管理 Activity
        ActivityCollector.getInstance().addActivity(this)
        // 初始化沉浸式状态栏
        initImmersionBar()
        // 初始化其他配置
        initExtra()
        // 初始化页面
        initComponents(savedInstanceState)
    }

    /**
     * 初始化组件
     */
    protected open fun initComponents(savedInstanceState: Bundle?) {
        // Data is initialized first, so initView can already use it.
        initData(savedInstanceState)
        initView()
    }

    /**
     * 初始化沉浸式状态栏
     */
    open fun initImmersionBar() {
        // 设置状态栏沉浸
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.color000000)
            .init()
    }

    /**
     * Each activity added in onCreate is removed here.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 管理 Activity
        ActivityCollector.getInstance().removeActivity(this)
    }

    /**
     * 布局 Id
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化数据
     */
    abstract fun initData(savedInstanceState: Bundle?)

    /**
     * 初始化视图
     */
    abstract fun initView()

    /**
     * 初始化其他配置
     */
    open fun initExtra() {

    }

    /**
     * Created on the first findCachedView call and keyed by view id.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * 查找 View 并缓存，避免重复调用 findViewById
     */
    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        // The first lookup of an id searches the content view and stores the result, and later
        // lookups return the stored view.
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

}
