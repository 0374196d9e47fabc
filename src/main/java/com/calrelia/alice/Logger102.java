/*
 * Writes debug output under the log tag "102". Loading the class prints seven separator lines, and
 * WriteLine logs the given string.
 */
package com.calrelia.alice;

import android.util.Log;

public class Logger102 {
    static {
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
        Log.d("102", "-------------------");
    }

    public static void WriteLine(String s) {
        Log.d("102", s);
    }
}
