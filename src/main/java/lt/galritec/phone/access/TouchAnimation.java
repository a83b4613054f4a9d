/*
 * A press-and-hold control built around a Lottie animation view. Touching loops frames 0 to
 * _endFrame. Releasing cancels that loop and locks out touches, showing a countdown until 6
 * seconds have passed since the press. playSuccess and playError can be called from any thread and
 * post their work through the Activity. Each plays a one-shot frame range with listener start and
 * end callbacks suppressed, then on end runs the same cooldown before rewinding. _isLocked gates
 * touched and released, and _ignoreEvents marks a result run. setActivity and
 * setTouchAnimationListener must both be called first, since the paths that use them dereference
 * them without null checks.
 */
package lt.galritec.phone.access;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "SameParameterValue"})
public class TouchAnimation extends RelativeLayout {
    private LottieAnimationView _animationView;
    private ViewGroup _cooldown;
    private MaterialTextView _countdownText;
    private List<Date> _scans;
    private int _endFrame;
    private int _successEndFrame;
    // True from a release or result animation until the cooldown timer finishes; touched and
    // released do nothing while it is set.
    private boolean _isLocked;
    private int _lockTime;
    private TouchAnimationListener _touchAnimationListener;
    private int _successStartFrame;
    private int _errorStartFrame;
    // Set while a success or error animation plays. It suppresses listener start and end callbacks
    // and makes the end callback start a cooldown instead.
    private boolean _ignoreEvents;
    private int _errorEndFrame;
    private Activity _activity;
    // Wall-clock millis of the last accepted press. Result animations do not reset it, so their
    // cooldown is also measured from that press.
    private long _startedAt;

    public TouchAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.TouchAnimation,
                0, 0
        );

        // Any attribute left unset falls back to 0.
        int lottieId = a.getResourceId(R.styleable.TouchAnimation_lottieFile, 0);
        _endFrame = a.getInt(R.styleable.TouchAnimation_endFrame, 0);
        _lockTime = a.getInt(R.styleable.TouchAnimation_lockTime, 0);
        _successStartFrame = a.getInt(R.styleable.TouchAnimation_successStartFrame, 0);
        _successEndFrame = a.getInt(R.styleable.TouchAnimation_successEndFrame, 0);
        _errorStartFrame = a.getInt(R.styleable.TouchAnimation_errorStartFrame, 0);
        _errorEndFrame = a.getInt(R.styleable.TouchAnimation_errorEndFrame, 0);

        _scans = new ArrayList<>();

        setView(context, lottieId);
    }

    // Needed before playSuccess, playError or any cooldown that ends in goToFirstFrame, since they
    // all post through this Activity's UI thread.
    public void setActivity(Activity activity) {
        _activity = activity;
    }

    private void setView(Context context, int lottieId) {
        inflate(context, R.layout.touch_animation_layout, this);

        _countdownText = findViewById(R.id.cooldown_timer);
        _cooldown = findViewById(R.id.cooldown);
        _cooldown.setVisibility(INVISIBLE);

        _animationView = findViewById(R.id.animationView);
        _animationView.setAnimation(lottieId);

        // Returning true consumes ACTION_DOWN so the matching ACTION_UP reaches this listener.
        // ACTION_CANCEL and other actions are consumed without calling released.
        _animationView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touched();
                        break;
                    case MotionEvent.ACTION_UP:
                        released();
                        break;
                }
                return true;
            }
        });

        _animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(_ignoreEvents)
                    return;
                if(_touchAnimationListener != null)
                    _touchAnimationListener.onAnimationStarted();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End of a success or error run: lock starts the cooldown, and only when it
                // finishes does the view rewind and listener callbacks resume.
                if(_ignoreEvents) {
                    lock(new Runnable() {
                        @Override
                        public void run() {
                            goToFirstFrame();
                            _ignoreEvents = false;
                        }
                    });
                    return;
                }
                if(_touchAnimationListener != null)
                    _touchAnimationListener.onAnimationEnded();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                _touchAnimationListener.onAnimationCanceled();
            }

            @Override
            public void onAnimationRepeat(Animator animation) { }
        });
    }

    public void setTouchAnimationListener(TouchAnimationListener _touchAnimationListener) {
        this._touchAnimationListener = _touchAnimationListener;
    }

    // Loops the press range at normal speed until released, and records the press time that sets
    // the later cooldown length.
    private void touched() {
        if(_isLocked)
            return;
        _startedAt = new Date().getTime();
        _touchAnimationListener.isStart(true);
        _animationView.setMinAndMaxFrame(0, _endFrame);
        _animationView.setRepeatCount(LottieDrawable.INFINITE);
        _animationView.setSpeed(1f);
        _animationView.playAnimation();
    }

    public void released() {
        if(_isLocked) return;
        // The view stays on its current frame during the cooldown; goToFirstFrame resets it
        // afterwards.
        _animationView.cancelAnimation();
        lock(new Runnable() {
            @Override
            public void run() {
                goToFirstFrame();
            }
        });
    }

    // Shows the countdown only if time remains. After waitTime millis it hides the countdown,
    // posts runAfter to this view's queue and unlocks. A zero wait still goes through the
    // CountDownTimer, so unlocking always happens asynchronously.
    private void lock(final Runnable runAfter) {
        _isLocked = true;
        long waitTime = getWaitTime();
        MainActivity.Debug("WAIT TIME: " + waitTime);
        if(waitTime > 0)
            _cooldown.setVisibility(VISIBLE);
        new CountDownTimer(waitTime, 1000) {
            @Override
            public void onTick(long millis) {
                // Integer division floors the remaining time, so 4,700 ms left shows 4.
                long seconds = millis / 1000;
                _countdownText.setText(seconds + "");
            }

            @Override
            public void onFinish() {
                _cooldown.setVisibility(INVISIBLE);
                // runAfter is posted rather than run, so _isLocked is cleared before it executes.
                if(runAfter != null)
                    post(runAfter);
                _isLocked = false;
            }
        }.start();
    }

    // Remainder of a 6-second window starting at the last press. Releasing 2,500 ms after pressing
    // gives 3,500 ms; holding past 6,000 ms gives 0.
    private long getWaitTime() {
        long timeDiff = new Date().getTime() - _startedAt;
        return timeDiff > 6000 ? 0 : 6000 - timeDiff;
    }

    // Locks first so touches are ignored while the success frames play once. isStart(false) tells
    // the listener the press phase is over.
    public void playSuccess() {
        MainActivity.Debug("Play success");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ignoreEvents = true;
                _isLocked = true;
                _animationView.setMinAndMaxFrame(_successStartFrame, _successEndFrame);
                _animationView.setRepeatCount(0);
                _animationView.setSpeed(1f);
                _touchAnimationListener.isStart(false);
                _animationView.playAnimation();
            }
        });
    }

    // Same flow as playSuccess, over the error frame range.
    public void playError() {
        MainActivity.Debug("Play error");
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _ignoreEvents = true;
                _isLocked = true;
                _animationView.setMinAndMaxFrame(_errorStartFrame, _errorEndFrame);
                _animationView.setRepeatCount(0);
                _animationView.setSpeed(1f);
                _touchAnimationListener.isStart(false);
                _animationView.playAnimation();
            }
        });
    }

    // Cancels any running animation, restores the press frame range and shows progress 0 without
    // playing, leaving the view ready for the next touch.
    private void goToFirstFrame() {
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _animationView.cancelAnimation();
                _animationView.setMinAndMaxFrame(0, _endFrame);
                _animationView.setProgress(0f);
            }
        });
    }

    // Starts at _endFrame and runs the press range in reverse at half speed, looping indefinitely.
    private void playBackwards() {
        _animationView.setMinAndMaxFrame(0, _endFrame);
        _animationView.setFrame(_endFrame);
        _animationView.setSpeed(-0.5f);
        _animationView.setRepeatCount(LottieDrawable.INFINITE);
        _touchAnimationListener.isStart(false);
        _animationView.playAnimation();
    }

}
