/*
 * Holds one interest tag name as a mutable data class.
 */
package com.lorneza.retrofit.model

data class DataInterestTag( var name:String
                                   ){
}
