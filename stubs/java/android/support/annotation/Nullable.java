// Stand-in for the support-annotations library's @Nullable (support-v4 19.1.0 predates it; no registry serves it).
package android.support.annotation;

public @interface Nullable {
}
