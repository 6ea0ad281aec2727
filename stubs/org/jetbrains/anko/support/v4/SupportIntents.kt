/*
 * Stands in for Anko's `org.jetbrains.anko.support.v4.startActivity` (Anko Support, no longer
 * published): starts an activity from a fragment, with the pairs as intent extras.
 */
package org.jetbrains.anko.support.v4

import android.app.Activity
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AnkoInternals

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    startActivity(AnkoInternals.createIntent(requireActivity(), T::class.java, params))
