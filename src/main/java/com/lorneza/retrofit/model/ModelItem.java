/*
 * Empty marker interface that model classes can share as one type.
 */
package com.lorneza.retrofit.model;

public interface ModelItem {
}
