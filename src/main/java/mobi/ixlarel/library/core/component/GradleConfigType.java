/*
 * Lets the application report whether it was built in debug mode.
 */
package mobi.ixlarel.library.core.component;

interface GradleConfigType {
    boolean isGradleDebugMode();
}
