/*
 * Declares a one-method callback that receives an update URL and a criticality flag.
 */
package com.garleto.garleto.Utils.IInterface

public interface OnUpdateNeededListener {
    fun onUpdateNeeded(updateUrl: String, isCritical: Boolean)
}
