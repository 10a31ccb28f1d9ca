/*
 * Runs an IAction on an AsyncTask worker thread with a context object. In onPostExecute it then
 * notifies the registered complete listeners with that same context on the UI thread. The context
 * must be the first argument to execute. It is kept in a field so that getContext and the
 * listeners see it. Listeners live in a lazily created Vector and are called in insertion order.
 */
package ru.norrezo.wmsmobile.common;

import android.os.AsyncTask;

import java.util.Enumeration;
import java.util.Vector;

public class AsyncCaller<T extends IContext> extends AsyncTask<T,Void,Void> implements IAsyncCaller<T> {

    private IAction<T> _action = null;
    private Vector<ICompleteListener<T>> _completeListeners;
    private boolean _isFinished = false;
    private T _operationContext;

    public AsyncCaller(IAction<T> action){
        _action=action;
    }

    public T getContext(){
        return _operationContext;
    }

    public void addCompleteListener(ICompleteListener<T>  listener){
        if(_completeListeners==null){
            _completeListeners = new Vector<ICompleteListener<T>>();
        }
        // Duplicates are kept, so a listener added twice is notified twice; remove drops only one
        // occurrence.
        _completeListeners.add(listener);
    }

    public void removeCompleteListener(ICompleteListener<T> listener){
        if(_completeListeners==null) return;
        _completeListeners.remove(listener);
    }

    private void onComplete(T operationArgs) {
        if(_completeListeners==null||_completeListeners.isEmpty()) return;
        Enumeration<ICompleteListener<T>> listeners = _completeListeners.elements();
        while(listeners.hasMoreElements()){
            ICompleteListener<T> l = listeners.nextElement();
            l.complete(operationArgs);
        }
    }

    public interface IAction<T>{
        void doAction(T context);
    }

    @Override
    protected Void doInBackground(T... data) {
        // Only the first argument is used; calling execute with no arguments fails here on the
        // empty array.
        _operationContext=data[0];
        _action.doAction(_operationContext);
        // Set only after doAction returns normally, and possibly before the listeners have run in
        // onPostExecute.
        _isFinished = true;
        return null;
    }

    @Override
    protected void onPostExecute(Void v){
        super.onPostExecute(v);
        onComplete(_operationContext);
    }

    public boolean getIsCompleted(){
        return _isFinished;
    }

}
