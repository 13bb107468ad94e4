/*
 * Runtime-visible field annotation with an optional string, for binding a field's command to an
 * observer.
 */
package bindui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BindCommandToObserver {
	String value() default "";
}
