/*
 * Builds on the base activity by creating the ViewModel and registering observers before initData
 * and initView run, so both hooks can use mViewModel. It keeps its own view cache, which replaces
 * the parent's lookup.
 */
package com.xt.powersave.relaxed.ui.base

import android.os.Bundle
import android.view.View
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel
import java.util.HashMap

/**
 * @classname         BaseRelaxVMActivity
 * @description       只管数据
 */
abstract class BaseRelaxVMActivity<VM : RelaxBaseViewModel> : BaseRelaxActivity() {

    lateinit var mViewModel: VM

    override fun initComponents(savedInstanceState: Bundle?) {
        // Any use of mViewModel before this point, such as in initExtra or initImmersionBar,
        // throws UninitializedPropertyAccessException.
        mViewModel = createViewModel()
        observeData()
        super.initComponents(savedInstanceState)
    }

    /**
     * 创建 ViewModel
     */
    abstract fun createViewModel(): VM

    /**
     * 注册数据观察者
     */
    abstract fun observeData()

    /**
     * This map is private to this class, and only the override below reads or fills it.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * 查找 View 并缓存，避免重复调用 findViewById
     */
    override fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

}
