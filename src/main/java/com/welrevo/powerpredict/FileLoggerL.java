/*
 * Keeps one shared PrintWriter, held by the single enum constant, that start opens on a file in
 * the app's files directory, d writes lines to and stop closes. Calling start again closes the
 * current writer first, and d writes only while a writer is set, so calls go start, then d, then
 * stop.
 */
package com.welrevo.powerpredict;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Simple, PrintWriter based, file logger. Used for on-line dump of YotaBatteryPredictManager output.
 */
public enum FileLoggerL {
    LOGGER;
    private static final String TAG = "FileLogger";
    private static final boolean LOGCAT = false;
    private static final int VERSION = 18;

    private PrintWriter mPrintWriter = null;

    public void start(Context context, String fileName, long maxLogSize) {
        if (mPrintWriter != null) {
            mPrintWriter.flush();
            mPrintWriter.close();
        }

        try {
            String fullFileName = context.getFilesDir() + "/" + fileName;
            File f = new File(fullFileName);
            // start a fresh log once the old one grows too large
            if (f.exists() && f.length() > maxLogSize)
                f.delete();
            // Opens in append mode, so a restart keeps earlier output unless the size check above
            // removed the file.
            mPrintWriter = new PrintWriter(new FileWriter(fullFileName, true));
            mPrintWriter.println("----------------------------------------- START v" + VERSION + " ------------------");
        } catch (IOException e) {
            Log.w(TAG, "Failed to open writer", e);
        }
    }

    public void d(String msg) {
        if (mPrintWriter != null) {
            mPrintWriter.println(msg);
        }
    }

    public void stop() {
        if (mPrintWriter == null) return;

        mPrintWriter.println("------------------------------------------ END ----------------------");
        mPrintWriter.close();
        // PrintWriter swallows IOExceptions, so checkError is the only way to learn that a write
        // or close failed.
        if (mPrintWriter.checkError()) {
            Log.w(TAG, "error with log");
        }
        // Clearing the writer makes later d calls do nothing until start runs again.
        mPrintWriter = null;
    }
}
