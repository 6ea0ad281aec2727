/*
 * Inflates the layout from getLayoutId and delays initData and initView until the first onResume
 * in which the fragment is not hidden. Resetting the flag in onDestroyView makes a recreated view
 * load again. Views cached by id belong to the current view hierarchy and are dropped when it is
 * destroyed.
 */
package com.xt.powersave.relaxed.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import java.util.HashMap

/**
 * @classname BaseRelaxFragment
 * @description 只管布局和view相关初始化
 */
abstract class BaseRelaxFragment : Fragment() {

    private var isLazyLoaded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onResume() {
        super.onResume()
        // 仅在未加载过且未隐藏时执行一次懒加载
        if (!isLazyLoaded && !isHidden) {
            lazyLoad()
            // The flag is set only after lazyLoad returns, so if lazyLoad throws, the next
            // onResume tries again.
            isLazyLoaded = true
        }
    }

    /**
     * 懒加载
     */
    protected open fun lazyLoad() {
        // 初始化数据
        initData()
        // 初始化视图
        initView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // If the view is later recreated, for example from the back stack, lazyLoad runs again for
        // the new view.
        isLazyLoaded = false
        // The cached views belong to the hierarchy that was just destroyed.
        clearViewCache()
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * 查找 View 并缓存，避免重复调用 findViewById
     */
    open fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: run {
            // Before onCreateView or after onDestroyView there is no root view, so the method
            // returns null and caches nothing.
            val root = view ?: return null
            root.findViewById<View>(id).also { cache[id] = it }
        }
    }

    /**
     * 布局 Id
     */
    abstract fun getLayoutId(): Int

    /**
     * 初始化数据
     */
    abstract fun initData()

    /**
     * 初始化视图
     */
    abstract fun initView()

}
