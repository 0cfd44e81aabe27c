/*
 * Stand-in for ORMDroid's Column annotation (the library is not served): marks the primary key field
 * of an Entity, whose value SQLite assigns on the first save.
 */
package com.roscopeco.ormdroid;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	boolean primaryKey() default false;
}
