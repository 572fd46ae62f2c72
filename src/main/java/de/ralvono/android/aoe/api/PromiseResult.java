/*
 * Holds the outcome of an operation. The state is NONE until onDone or onFail stores a value and
 * sets DONE or FAIL, and a later call overwrites the state without clearing the other value.
 */
package de.ralvono.android.aoe.api;

public class PromiseResult<D, F> {
    public enum State {
        NONE, DONE, FAIL
    }
    State mState = State.NONE;
    D d;
    F f;

    public boolean isDone() {
        return mState == State.DONE;
    }

    public boolean isFail() {
        return mState == State.FAIL;
    }

    public void onDone(D d) {
        this.mState = State.DONE;
        this.d = d;
    }

    public void onFail(F f) {
        this.mState = State.FAIL;
        this.f = f;
    }

    public D getDoneResult() {
        return this.d;
    }

    public F getFailResult() {
        return this.f;
    }

}
