/*
 * Finds the lifecycle owner a view belongs to: the Activity when the view-tree owner is one,
 * otherwise the first Fragment tagged on an ancestor view, or null when none is found.
 */
package droom.daro.core.util

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

object LifecycleUtil {
    fun getLifecycleOwnerFromView(v: View): LifecycleOwner? {
        // Returns null right away when no view-tree owner is set, without walking parents.
        return v.findViewTreeLifecycleOwner()?.let {
            when (it) {
                is Activity -> it
                else -> {
                    // The search starts at the parent, so a tag on v itself is skipped; the return
                    // inside let exits the whole function.
                    var parent = v.parent
                    while (parent is View) {
                        val fragment =
                            parent.getTag(androidx.fragment.R.id.fragment_container_view_tag)
                        if (fragment is Fragment) {
                            return fragment
                        }
                        parent = parent.parent
                    }

                    null
                }
            }
        }
    }
}
