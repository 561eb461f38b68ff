package com.eltevel.common;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills the @BindView fields of an activity or fragment with their views.
 */
public class AnnotateUtil {

    public static void initBindView(Activity activity) {
        initBindView(activity, activity.getWindow().getDecorView());
    }

    /**
     * Looks every @BindView field of the owner's class (and of its app superclasses) up in root.
     * A missing view leaves the field null.
     */
    public static void initBindView(Object owner, View root) {
        Class<?> clazz = owner.getClass();
        while (clazz != null && !clazz.getName().startsWith("android.")) {
            for (Field field : clazz.getDeclaredFields()) {
                BindView bindView = field.getAnnotation(BindView.class);
                if (bindView == null) {
                    continue;
                }
                View view = root.findViewById(bindView.id());
                try {
                    field.setAccessible(true);
                    field.set(owner, view);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("no access to field " + field.getName(), e);
                }
                if (bindView.click() && view != null && owner instanceof View.OnClickListener) {
                    view.setOnClickListener((View.OnClickListener) owner);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }
}
