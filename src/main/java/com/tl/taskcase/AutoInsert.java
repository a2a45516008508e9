/*
 * Marks fields for automatic assignment; runtime retention lets reflective code read one default
 * for each supported type: String, int, boolean, float or double.
 */
package com.tl.taskcase;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 需要自动赋值的属性的注解
 * 按属性名从任务的mapzz、再从全局mapzz取值，都没有时用默认值
 */
@Documented
@Inherited
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface AutoInsert {

    // Every element is optional, so an annotated field without explicit defaults falls back to
    // empty or zero values.
    String defaultString() default "";

    int defaultInt() default 0;

    boolean defaultBoolean() default false;

    float defaultFloat() default 0f;

    double defaultDouble() default 0d;
}
