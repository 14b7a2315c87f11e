/* Stand-in for the reporting server's API (the host), written from the plug-in's calls. */
package javax.annotation;

/** The host's own annotation to silence a static analysis finding. */
public @interface SuppressFBWarnings {
    String[] value() default {};

    String justification() default "";
}
