/*
 * A Serializable pair of an image path and an optional media id.
 */
package com.lorneza.retrofit.model

import java.io.Serializable

data class DataImage(val imagePath:String, val mediaId:String?):Serializable
