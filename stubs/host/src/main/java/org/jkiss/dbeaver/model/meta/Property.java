/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter that the property views show.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    boolean viewable() default false;

    boolean editable() default false;

    int order() default Integer.MAX_VALUE;

    String category() default "";

    Class<?> valueTransformer() default Object.class;

    Class<? extends IPropertyValueListProvider> listProvider() default IPropertyValueListProvider.class;
}
