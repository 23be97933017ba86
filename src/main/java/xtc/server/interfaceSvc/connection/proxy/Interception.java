/*
 * Declares a runtime-visible annotation for methods only, whose skip flag is false unless set.
 */
package xtc.server.interfaceSvc.connection.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD })
public @interface Interception {
	boolean skip() default false;
}
