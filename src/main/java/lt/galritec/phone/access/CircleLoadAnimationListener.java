package lt.galritec.phone.access;

import android.content.Context;

/**
 * Joins the unlock button to an Unlocker: a press scans and opens the nearest reader, a sent
 * credential plays the success clip, and a release before that cancels and plays the error clip.
 */
public class CircleLoadAnimationListener implements TouchAnimationListener {
    private TouchAnimation _animation;
    private Unlocker _unlocker;
    private boolean _pending;

    public CircleLoadAnimationListener(Context context) {
        _unlocker = new Unlocker(context, new Runnable() {
            @Override
            public void run() {
                _pending = false;
                _animation.playSuccess();
            }
        });
    }

    public void setAnimation(TouchAnimation animation) {
        _animation = animation;
    }

    @Override
    public void onAnimationStarted() { }

    @Override
    public void onAnimationEnded() { }

    // Comes on a release, and also when a clip rewinds: only a pending unlock is cancelled.
    @Override
    public void onAnimationCanceled() {
        if (!_pending) return;
        _pending = false;
        _unlocker.cancel();
        _animation.playError();
    }

    @Override
    public void isStart(boolean isStart) {
        if (!isStart) return;
        _pending = true;
        _unlocker.prepare();
    }
}
