/*
 * Marks a no-argument method to run once its request code's permissions are all granted.
 */
package com.lorneza.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestCodeMethod {
    int requestCode();
}
