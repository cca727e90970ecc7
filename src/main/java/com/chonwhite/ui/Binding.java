package com.chonwhite.ui;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that Binder sets to the view with the given id. A non-empty format is a text
 * template such as "{{cargo.send_name}}" or "{{price|money}}" that Binder.bindData renders into
 * the view.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Binding {
    int id();

    String format() default "";
}
