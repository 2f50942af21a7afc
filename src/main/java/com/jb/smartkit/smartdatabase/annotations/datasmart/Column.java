/*
 * Runtime annotation for model fields that names the table column and flags its SQL constraints:
 * primary key, autoincrement, not null, unique, a check expression and a default value.
 */
package com.jb.smartkit.smartdatabase.annotations.datasmart;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String value();

    boolean primaryKey() default false;

    boolean autoIncrement() default false;

    boolean notNull() default false;

    boolean unique() default false;

    String check() default "";

    String defaultValue() default "";
}
