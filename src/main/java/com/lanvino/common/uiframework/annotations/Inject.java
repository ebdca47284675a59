package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills the field with the view of that id, coloured from the colour settings unless col is false.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
    /** the view id; id() is the same */
    int value() default 0;

    int id() default 0;

    /** whether the view takes the colours below */
    boolean col() default true;

    /** the background colour setting */
    ESetting back() default ESetting.None;

    /** the text or icon colour setting */
    ESetting fore() default ESetting.None;

    /** the colour at half strength */
    boolean fade() default false;

    /** the colour inverted */
    boolean inv() default false;

    /** the colouring group of the view */
    int tag() default 0;
}
