/*
 * Callback through which the screen recorder reports the user's screen-capture decision.
 */
package prototype.gradguru.org.gradguruprototype;

public interface PermissionCallback {
    void granted();
    void denied();
}
