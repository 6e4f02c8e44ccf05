package com.zenvetia.patient.api.callback;

/**
 * View-state hooks for a request; each subclass decides how every state is drawn.
 */
public abstract class RequestStateListener {
    public abstract void showProgress();

    public abstract void setProgressShown(boolean shown);

    public abstract void hideProgress();

    public abstract void setProgressCancelable(boolean cancelable);

    public abstract void showEmptyView();

    public abstract void setEmptyViewShown(boolean shown);

    public abstract void showErrorView();

    public abstract void hideErrorView();
}
