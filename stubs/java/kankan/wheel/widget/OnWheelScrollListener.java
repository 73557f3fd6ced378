/*
 * Stand-in for the kankan wheel widget library (kankan.wheel.widget), which no package registry
 * serves. Written from this app's callers only: BodyShareExpirationActivity.
 */
package kankan.wheel.widget;

/**
 * Hears a drag of the wheel begin and end.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
