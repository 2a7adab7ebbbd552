/*
 * Fetches a ViewModel scoped to the fragment, so repeated calls return the same instance while the
 * fragment's store lives. The class defaults to the reified type.
 */
package de.norlalin.htd.android.lib.api.oauth

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders

inline fun <reified T : ViewModel> Fragment.getViewModel(viewModelClass: Class<T> = T::class.java): T {
    return ViewModelProviders.of(this).get(viewModelClass)
}
