// Stand-in for AndroidEventBus's @Subscriber (org.simple.eventbus), which is not served.
// Marks a one-parameter method (private allowed) that EventBus calls for events posted with
// the same tag.
package org.simple.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscriber {
    /**
     * No mode here, unlike AndroidEventBus, so every call runs on the main thread.
     */
    String tag() default "";
}
