/*
 * Checks that the log file written through LoggerUtil is shared as a content URI under the given
 * authority with the path logs/mmc.log, and that reading that URI through the content resolver
 * returns the line just logged.
 */
package com.sydevan.com.mmcextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.sydevan.app.utillib.Utils.LoggerUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogFileProviderTest {

    @Test
    public void logFileIsSharedByContentUri() throws Exception {
        String authority = "com.sydevan.app.MMC.logfileprovider";
        // The provider is registered before the URI is opened, so the resolver can reach it.
        Robolectric.setupContentProvider(LogFileProvider.class);
        LoggerUtil.logToFile(LoggerUtil.Level.WARNING, "Test", "share", "a line to share");
        Context context = RuntimeEnvironment.getApplication();

        Uri uri = LogFileProvider.getUriForFile(context, authority, LoggerUtil.getLogFile());

        assertEquals("content://" + authority + "/logs/mmc.log", uri.toString());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getContentResolver().openInputStream(uri)))) {
            boolean shared = false;
            // Only line endings are compared, so whatever the logger writes before the level does
            // not matter; one matching line is enough.
            for (String line; (line = reader.readLine()) != null; )
                shared |= line.endsWith("WARNING Test share: a line to share");
            assertTrue(shared);
        }
    }
}
