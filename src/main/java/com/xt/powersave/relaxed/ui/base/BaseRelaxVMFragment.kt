/*
 * Builds on the base fragment by creating the ViewModel and registering observers inside lazyLoad,
 * before initData and initView. This happens on the first visible resume and again each time the
 * view is recreated. The fragment keeps its own view cache.
 */
package com.xt.powersave.relaxed.ui.base

import android.view.View
import com.xt.powersave.relaxed.vm.base.RelaxBaseViewModel
import java.util.HashMap

/**
 * @classname BaseRelaxVMFragment
 * @description 只管数据
 */
abstract class BaseRelaxVMFragment<VM : RelaxBaseViewModel> : BaseRelaxFragment() {

    protected lateinit var mViewModel: VM

    override fun lazyLoad() {
        // createViewModel runs on every lazyLoad, so after the view is recreated, mViewModel is
        // reassigned and observeData registers again.
        mViewModel = createViewModel()
        observeData()
        super.lazyLoad()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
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
     * The base onDestroyView reaches this override through dynamic dispatch, so this class's map
     * is emptied.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * 查找 View 并缓存，避免重复调用 findViewById
     */
    override fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: run {
            // With no view there is nothing to search, so the method returns null and caches
            // nothing.
            val root = view ?: return null
            root.findViewById<View>(id).also { cache[id] = it }
        }
    }

}
