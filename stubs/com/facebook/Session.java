// Stand-in for the Facebook SDK 3's Session, with no sign-in service behind it: the log-in and
// permission screens are an activity started for a result, and RESULT_OK grants what was asked.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Ignores the application id, which the real Builder stores for the session.
         */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions;

        AuthorizationRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions;
        }
    }

    public static class OpenRequest extends AuthorizationRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
            super(activity, null);
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity, permissions);
        }
    }

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private final List<String> permissions = new ArrayList<>();
    private StatusCallback callback;
    private AuthorizationRequest pendingRequest;

    public void openForRead(OpenRequest request) {
        callback = request.callback;
        authorize(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        authorize(request);
    }

    /**
     * The real Session first moves to OPENING and tells the callback, whereas this stub changes no
     * state before the result.
     */
    private void authorize(AuthorizationRequest request) {
        pendingRequest = request;
        request.activity.startActivityForResult(new Intent(ACTION_LOGIN), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
    }

    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (pendingRequest == null || requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) return false;
        AuthorizationRequest request = pendingRequest;
        pendingRequest = null;

        Exception exception = null;
        if (resultCode != Activity.RESULT_OK) {
            if (request instanceof OpenRequest) state = SessionState.CLOSED_LOGIN_FAILED;
            exception = new FacebookOperationCanceledException("Log in canceled");
        } else {
            if (request.permissions != null) permissions.addAll(request.permissions);
            if (request instanceof OpenRequest) {
                accessToken = UUID.randomUUID().toString();
                state = SessionState.OPENED;
            } else {
                state = SessionState.OPENED_TOKEN_UPDATED;
            }
        }
        callback.call(this, state, exception);
        return true;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(permissions);
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * This stub only resets the fields and calls no callback, whereas the real method also clears
     * the token cache and reports CLOSED to the callback.
     */
    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        permissions.clear();
    }
}
