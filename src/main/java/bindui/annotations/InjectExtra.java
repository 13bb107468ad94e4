/*
 * Runtime-visible field annotation with a string key and an optional flag, false by default.
 */
package bindui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectExtra {
	String value();
	boolean optional() default false;
}
