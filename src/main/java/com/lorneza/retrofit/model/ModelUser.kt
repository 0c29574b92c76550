/*
 * A user with a name and content, usable as a ModelItem.
 */
package com.lorneza.retrofit.model

data class ModelUser( var name:String, var content: String):ModelItem {

    /**
     * Declared in the body, so equals, hashCode and copy ignore it. It stays null unless the
     * secondary constructor sets it.
     */
    var interestList:ArrayList<String>? = null

    constructor( name:String, content: String, interestList:ArrayList<String>):this(name,content){
        this.interestList = interestList
    }

}
