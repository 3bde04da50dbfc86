/*
 * Base for one-shot asynchronous requests that deliver one Result to a listener. start2 moves the
 * task from Idle to Requesting and calls onStart. The subclass later calls postResult, which sends
 * the result through a Handler, so finishResult delivers it to the listener on the thread that
 * started the task. cancel returns the task to Idle and withdraws a queued result; after that,
 * posts are ignored and the task can be started again.
 */
package melnevex.lib.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

public abstract class RequestTask<E> {
    private State state = State.Idle;
    protected Context context;
    private Handler handler;

    /**
     * Guards against a second postResult within one request.
     */
    private boolean resultPosted;

    private Message pendingMessage;

    protected ResultCallback<E> listener;

    public boolean isRequesting() {
        return state == State.Requesting;
    }

    public void start2(Context context) {
        if (state == State.Idle) {
            this.context = context;
            state = State.Requesting;
            // The Handler is built without a Looper argument, so it binds to the calling thread's
            // Looper; start2 must be called on a thread that has one.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Result<E> result = (Result<E>) msg.obj;
                    finishResult(result);
                    return false;
                }
            });
            onStart(handler);
        }

    }

    public void cancel() {
        synchronized (this) {
            if (state != State.Requesting) {
                return;
            }
            if (pendingMessage != null) {
                handler.removeMessages(pendingMessage.what, pendingMessage.obj);
            }
            resultPosted = false;
            state = State.Idle;
        }
        // Outside the lock: onCancel cancels inner tasks, whose finishing results post to this one.
        onCancel();
        onFinished();
    }

    protected abstract void onStart(Handler handler);

    protected abstract void onCancel();

    protected synchronized void finishResult(Result<E> result) {
        if (state == State.Requesting) {
            state = State.Idle;
            if (listener != null) {
                listener.onResult(result);
            }
            resultPosted = false;
            onFinished();
        } else {
            // A result delivered while Idle, such as a second one, throws.
            throw new IllegalStateException("resultFinished more then one");
        }
    }

    protected void onFinished() {
    }

    protected synchronized void postResult(Result<E> result) {
        // Posts made while Idle, as after cancel, are dropped silently.
        if (state != State.Idle) {
            if (!resultPosted) {
                resultPosted = true;
                pendingMessage = new Message();
                pendingMessage.obj = result;
                handler.sendMessage(pendingMessage);
            } else {
                throw new IllegalStateException("postResult more then one");
            }
        }
    }

    public void setListener(ResultCallback<E> listener) {
        this.listener = listener;
    }

    public static enum State {
        Requesting, Idle
    }
}
