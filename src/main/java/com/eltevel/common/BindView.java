package com.eltevel.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to the view with the given id. With click = true the owner, which must be a
 * View.OnClickListener, receives the view's clicks. Read by AnnotateUtil.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BindView {

    int id();

    boolean click() default false;
}
