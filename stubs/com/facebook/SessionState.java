// Stand-in for the Facebook SDK 3's SessionState: the states that this stand-in's Session takes.
package com.facebook;

public enum SessionState {
    CREATED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
