package org.egret.runtime.component.input;

/**
 * Told each time the view receives a touch event.
 */
public interface InputEventListener {

    /**
     * Carries no event data. A listener learns only that a touch arrived, after the engine has
     * been handed it.
     */
    void onInputEvent();
}
