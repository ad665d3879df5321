/*
 * Stand-in for the Wangsu MUF plugin annotation, which no registry serves.
 * It only names the module a class belongs to.
 */
package com.wangsu.muf.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface ModuleAnnotation {
    String value();
}
