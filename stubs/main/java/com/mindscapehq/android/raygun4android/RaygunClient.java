// Replacement for the Raygun4Android crash reporter, which no registry here serves: instead of
// posting a report to Raygun, Send writes it to the log and appends it to crash-reports.txt in the
// app's files folder.
package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Send writes to the file only after Init has given a context. The handler that
 * AttachExceptionHandler installs sends each uncaught throwable, then passes it to the handler it
 * replaced.
 */
public class RaygunClient
{
    public static final String REPORT_FILE = "crash-reports.txt";
    private static final String TAG = "RaygunClient";

    private static Context s_context;
    private static String s_apiKey;

    public static void Init(Context context, String apiKey)
    {
        s_context = context;
        s_apiKey = apiKey;
    }

    public static void AttachExceptionHandler()
    {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {
                Send(throwable);
                if (previous != null)
                {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void Send(Throwable throwable)
    {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String report = "apiKey: " + s_apiKey + "\n"
                + "exception: " + throwable.getClass().getName() + "\n"
                + "message: " + throwable.getMessage() + "\n"
                + trace + "\n";
        Log.e(TAG, report);
        if (s_context == null)
        {
            return;
        }
        try (FileWriter writer = new FileWriter(new File(s_context.getFilesDir(), REPORT_FILE), true))
        {
            writer.write(report);
        }
        catch (IOException e)
        {
            Log.e(TAG, "Could not write the report: " + e.getMessage());
        }
    }
}
