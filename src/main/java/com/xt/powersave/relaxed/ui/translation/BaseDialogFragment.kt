/*
 * Base for dialog fragments whose subclasses supply the layout, animation, width ratio and
 * cancelability through abstract hooks. onCreateView inflates the layout, onViewCreated runs
 * initViews and then the animation, and onStart makes the window background transparent and sets
 * its width. Showing goes through commitDialog and hiding through dismiss; the two share a lock
 * and the dismissPending flag, which stops repeated adds. After state is saved, fixStateNotSaved
 * uses reflection to call noteStateNotSaved on a cached fragments holder.
 */
package com.xt.powersave.relaxed.ui.translation

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.lang.reflect.Field
import java.lang.reflect.Method

abstract class BaseDialogFragment : DialogFragment() {
    protected abstract fun initViews(view: View?, bundle: Bundle?)

    protected abstract fun getLayoutId(): Int

    /** 是否全屏 */
    protected abstract fun isFullScreen(): Boolean

    /** 动画样式 */
    protected abstract fun getAnimStyle(): Int

    /** 宽度相对于屏幕的比率（0，1） */
    protected abstract fun getWidthRatio(): Float

    private var widthPx = 0
    /**
     * Only set for non-fullscreen dialogs in onCreateView; onStart falls back to the fragment's
     * own resources while it is null.
     */
    private var displayMetrics: DisplayMetrics? = null

    private var widthRatio = 1f

    /**
     * Set once commitDialog has added this fragment, or when dismissAllowingStateLoss threw; while
     * it is set, commitDialog does not add again.
     */
    private var dismissPending = false

    /**
     * dismiss runs inside commitDialog's synchronized block, which works because JVM monitors are
     * reentrant.
     */
    private val lock = Any()

    private var noteStateNotSavedMethod //避免每次都重新获取，浪费性能
            : Method? = null

    private val activityClassNames = arrayOf("Activity", "FragmentActivity")

    private var fragmentsHolder //这是Fragment的管理类，后面要用到
            : Any? = null

    /**
     * Assigned only after initViews returns, so initViews must use its view parameter, not
     * rootView.
     */
    lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (!isFullScreen() && dialog != null) {
            // Requested here because a window feature must be set before the dialog's content view
            // is installed.
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE) //设置不显示标题栏
            val resources = activity!!.resources
            displayMetrics = resources.displayMetrics
        }
        // A layout id of 0 means no layout was supplied, so creation fails instead of inflating
        // nothing.
        if (getLayoutId() == 0) {
            throw RuntimeException("\u9700\u8981\u8bbe\u7f6e\u5e03\u5c40\u6587\u4ef6")
        }
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view, savedInstanceState)
        rootView = view
        if (getAnimStyle() != 0) {
            rootView.startAnimation(AnimationUtils.loadAnimation(activity, getAnimStyle()))
        }
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            val window = dialog!!.window
            if (window != null) {
                window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))
                widthRatio = getWidthRatio()
                val width: Int
                // A non-zero ratio scales the screen width; for example, 0.8 on a 1080-pixel
                // screen gives 864.
                if (widthRatio == 0f) { //0为自适应
                    width = ViewGroup.LayoutParams.WRAP_CONTENT
                } else {
                    val screenWidth: Int = (displayMetrics ?: resources.displayMetrics).widthPixels
                    width = (screenWidth * widthRatio).toInt()
                }
                widthPx = width
                val attributes = window.attributes
                attributes.width = widthPx
                // The attributes are assigned back so the window applies the new width.
                window.attributes = attributes
            }
        }
    }

    override fun dismiss() {
        synchronized(lock) {
            try {
                // Allowing state loss lets dismissal run after onSaveInstanceState; if it still
                // throws, the dismissal is marked pending.
                super.dismissAllowingStateLoss()
                dismissPending = false
            } catch (ignored: Exception) {
                dismissPending = true
            }
        }
    }

    fun showDialog(fragmentManager: FragmentManager) {
        val transaction = fragmentManager.beginTransaction()
        val prev = fragmentManager.findFragmentByTag(tag)
        if (prev != null) {
            transaction.remove(prev)
        }
        transaction.addToBackStack(null)
        commitDialog(fragmentManager)
    }

    /**
     * commitDialog passes this value to setCancelable before showing.
     */
    abstract override fun isCancelable(): Boolean

    fun commitDialog(manager: FragmentManager) {
        setCancelable(isCancelable())
        synchronized(lock) {
            // Trace: the first call (flag clear, not added) adds under tag "BaseDialogFragment"
            // and sets the flag. A second call before dismiss only commits the removal. Once
            // dismiss succeeds, the next call adds again.
            manager.beginTransaction().remove(this).commitAllowingStateLoss()
            if (!dismissPending) {
                try {
                    if (isAdded) {
                        dismiss()
                    }
                    if (!isAdded) {
                        val transaction = manager.beginTransaction()
                        transaction.add(this, "BaseDialogFragment")
                        transaction.commitAllowingStateLoss()
                        dismissPending = true
                    }
                } catch (ignored: Exception) {
                    // A failed dismiss or add clears the flag, so the next commitDialog tries
                    // again.
                    dismissPending = false
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        //在界面保存完后执行
        fixStateNotSaved()
    }

    /** 如果 state 一直没保存，此方法可以模拟界面保存过程 */
    open fun fixStateNotSaved() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return
        }
        try {
            // After the first successful lookup, the cached holder and method are reused without
            // further reflection.
            if (noteStateNotSavedMethod != null && fragmentsHolder != null) {
                noteStateNotSavedMethod!!.invoke(fragmentsHolder)
            } else {
                var cls: Class<*> = javaClass
                // Climbs superclasses until a simple name is in activityClassNames; if none
                // matches, the superclass becomes null, the !! throws, and the catch below
                // swallows it.
                while (true) {
                    cls = cls.superclass!!
                    if (activityClassNames[0] == cls.simpleName || activityClassNames[1] == cls.simpleName) {
                        break
                    }
                }
                val fragmentsField = findField(cls, "mFragments")
                if (fragmentsField != null) {
                    fragmentsHolder = fragmentsField[this] //获取mFragments的值
                    noteStateNotSavedMethod = if (fragmentsHolder != null) {
                        findMethod(fragmentsHolder!!, "noteStateNotSaved")
                    } else {
                        null
                    }
                    if (noteStateNotSavedMethod != null) {
                        noteStateNotSavedMethod!!.invoke(fragmentsHolder)
                    }
                }
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Searches only fields declared on c itself, not inherited ones, and makes the found field
     * accessible; a missing field throws NoSuchFieldException.
     */
    @Throws(NoSuchFieldException::class)
    open fun findField(c: Class<*>, fieldName: String): Field {
        try {
            val field = c.getDeclaredField(fieldName)
            field.isAccessible = true
            return field
        } finally {
            c.superclass
        }
    }

    /**
     * Tries each class from the instance's runtime class upward and returns the first declared
     * method of any visibility that matches the name and parameter types, or null once Object is
     * reached.
     */
    open fun findMethod(
        instance: Any,
        methodName: String,
        vararg parameterTypes: Class<*>?
    ): Method? {
        var clazz: Class<*> = instance.javaClass
        while (clazz != Any::class.java) {
            try {
                return clazz.getDeclaredMethod(methodName, *parameterTypes)
            } catch (e: Exception) {
                clazz = clazz.superclass!!
            }
        }
        return null
    }
}
