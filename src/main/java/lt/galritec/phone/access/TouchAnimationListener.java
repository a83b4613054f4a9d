/*
 * Callbacks TouchAnimation raises for animation events and press-state changes.
 */
package lt.galritec.phone.access;

public interface TouchAnimationListener {
    void onAnimationStarted();
    void onAnimationEnded();
    void onAnimationCanceled();
    void isStart(boolean isStart);
}
