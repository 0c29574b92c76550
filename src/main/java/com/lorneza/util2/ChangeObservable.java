package com.lorneza.util2;

import java.util.Observable;

public final class ChangeObservable extends Observable
{
    /**
     * If {@code hasChanged()} returns {@code true}, calls the {@code update()}
     * method for every Observer registered for this Observable, and clears the change
     * flag.
     * <p/>
     * <p>Next, for each registered Observer, the
     * {@code update()} method is called, passing the observable and
     * the {@code data} argument as arguments.
     *
     * @param data Object
     *
     * @see java.util.Observable#clearChanged()
     * @see java.util.Observable#hasChanged()
     * @see java.util.Observer#update(Observable, Object)
     */
    @Override
    public void notifyObservers(Object data) {

        // Observable only notifies when its changed flag is set, so setting it here makes every
        // call reach all observers.
        setChanged();
        super.notifyObservers(data);
    }
}
