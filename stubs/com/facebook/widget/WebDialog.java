// Stand-in for the Facebook SDK 3's WebDialog with its requests dialog, with no service behind it:
// with an open session the request is sent at once under a new request id.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final Session session;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    private WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
        this.session = session;
        this.parameters = parameters;
        this.listener = listener;
    }

    public void show() {
        if (session == null || !session.isOpened()) {
            listener.onComplete(null, new FacebookException("No open session"));
            return;
        }
        Bundle values = new Bundle();
        values.putString("request", UUID.randomUUID().toString());
        values.putString("to", parameters.getString("to"));
        listener.onComplete(values, null);
    }

    public static class RequestsDialogBuilder {
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * This stub accepts a null or closed session, unlike the real builder, which throws
         * FacebookException; here show reports the problem to the listener instead.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
            this.parameters = parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, parameters, listener);
        }
    }
}
