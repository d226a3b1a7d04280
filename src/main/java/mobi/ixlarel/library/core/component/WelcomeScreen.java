/*
 * Lets the application say whether its welcome page should appear.
 */
package mobi.ixlarel.library.core.component;

interface WelcomeScreen {
    boolean isWelcomeScreenEnabled();
}
