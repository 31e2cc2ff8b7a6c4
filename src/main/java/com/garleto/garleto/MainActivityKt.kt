/*
 * Holds the shared context and root view the snackbar helpers read.
 */
package com.garleto.garleto

import android.content.Context
import android.view.View

public var contexts: Context? = null
public var view: View? = null
