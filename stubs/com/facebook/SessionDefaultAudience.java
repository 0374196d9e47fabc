// Stand-in for the Facebook SDK 3's SessionDefaultAudience.
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS
}
