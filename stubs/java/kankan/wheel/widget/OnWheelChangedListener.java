/*
 * Stand-in for the kankan wheel widget library (kankan.wheel.widget), which no package registry
 * serves. Written from this app's callers only: BodyShareExpirationActivity.
 */
package kankan.wheel.widget;

/**
 * Hears the wheel's current item change, from oldValue to newValue.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
