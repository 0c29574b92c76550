/*
 * Pairs an optional title with an optional Fragment, both mutable.
 */
package com.lorneza.retrofit.model

import android.support.v4.app.Fragment

data class ModelFragment( var title:String?, var fragment: Fragment?) {

}
