/*
 * Lets the user pick a source and a target language on two wheels filled from the view model's
 * language list, and sends the chosen pair to a listener on confirm. setupViews asks the model to
 * load the languages and observes the result to fill both lists. The wheel callbacks store the
 * selected indices, and the confirm click uses them to look up entries. Cancel and the down arrow
 * only dismiss, and setListener must be called before confirm for any result to be delivered.
 */
package com.xt.powersave.relaxed.ui.translation

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.xt.powersave.relaxed.R
import com.xt.powersave.relaxed.vm.RelaxTranslationViewModel

class TranslationDialog(
    private val mContext: FragmentActivity,
    private var mViewModel: RelaxTranslationViewModel
) :
    NonCancelableDialog() {

    var formList = mutableListOf<TranslationBean>()
        private set
    var toList = mutableListOf<TranslationBean>()
        private set

    /**
     * Both indices start at 1 and are used until a wheel reports a selection.
     */
    var formIndex = 1
    var toIndex = 1

    private var listener: OnTranslationSelectedListener? = null

    override fun initViews(v: View?, savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViews()
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_translation
    }

    private fun setupViews() {

        // Fresh lists are created each time the views are set up.
        formList = mutableListOf()
        toList = mutableListOf()

        mViewModel.loadLanguages()
        // The observer lives as long as this dialog's view.
        mViewModel.languages.observe(viewLifecycleOwner) { languages ->
            languages?.let {
                val wheelForm = requireView().findViewById<WheelView>(R.id.ry_form)
                formList.addAll(it)
                wheelForm.setItems(formList)
                val wheelTo = requireView().findViewById<WheelView>(R.id.ry_to)
                toList.addAll(it)
                // The target list leaves out the entry at index 1
                toList.removeAt(1)
                // The wheels show different lists, so the same index can mean different languages.
                // For example, from [A, B, C, D], toList is [A, C, D], and toIndex 1 selects C.
                wheelTo.setItems(toList)
            }
        }

        requireView().findViewById<WheelView>(R.id.ry_form).apply {

            setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
                override fun onSelected(selectedIndex: Int, item: String?) {
                    // This index is relative to formList, which holds every language.
                    formIndex = selectedIndex
                }
            })
        }

        requireView().findViewById<WheelView>(R.id.ry_to).apply {
            setOnWheelViewListener(object : WheelView.OnWheelViewListener() {
                override fun onSelected(selectedIndex: Int, item: String?) {
                    // This index is relative to toList, which is shorter by one entry.
                    toIndex = selectedIndex
                }

            })
        }
        requireView().findViewById<TextView>(R.id.tv_cancle).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.iv_down).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            listener?.let {
                // The lists stay empty until the languages arrive, so confirming before then sends
                // nothing.
                if (formList.isNotEmpty() && toList.isNotEmpty()) {
                    it.onSelected(
                        formList.get(formIndex).lable,
                        toList.get(toIndex).lable,
                        formList.get(formIndex).content,
                        toList.get(toIndex).content
                    )
                }
            }
            // The dialog closes whether or not a selection was sent.
            dismiss()
        }
    }

    fun setListener(listener: OnTranslationSelectedListener?) {
        this.listener = listener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Codes carry the lable values and names carry the content values of the chosen entries.
     */
    interface OnTranslationSelectedListener {
        /**
         * Receives the from and to pair in that order, using the entries at formIndex and toIndex.
         */
        fun onSelected(fromCode: String, toCode: String, fromName: String, toName: String)
    }
}
