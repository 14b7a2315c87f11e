/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Describes a server plug-in to the host. */
@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo {
    String id();

    String dependencies() default "";

    String packages() default "";

    String icon() default "";

    String version();

    String flags() default "";

    String internal() default "";

    String group() default "";
}
