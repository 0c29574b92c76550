/*
 * A question with a name, category and content, usable as a ModelItem.
 */
package com.lorneza.retrofit.model

data class DataQuestion( var name:String, var category:String, var content: String):ModelItem {

}
