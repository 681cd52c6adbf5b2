/*
 * Keeps one process-wide device id, stored as text in an "Installation" file under the app's files
 * directory, and uses marker files beside it to set analytics flags. loadInstallationState must
 * run before getDeviceId returns anything but null; on first run it writes the id file, both
 * install-event markers and starts a legacy-data import. Every load then sets cookies, session
 * logging and batching according to which markers exist, and the clear and mark methods remove or
 * create markers for later loads.
 */
package com.teltarel.rxpharmacy.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltarel.rxpharmacy.db.asynctask.ImportLegacyDataTask;
import com.teltarel.rxpharmacy.logging.AnalyticsTracker;
import com.teltarel.rxpharmacy.logging.RemoteLogger;
import com.teltarel.rxpharmacy.rx.RxHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class DeviceInstallation
{
    private static DeviceInstallation instance;

    /**
     * Volatile so a value set inside the synchronized load is visible to getDeviceId, which reads
     * without locking; null until the first load.
     */
    private volatile String deviceId;

    private DeviceInstallation()
    {
    }

    public static synchronized DeviceInstallation getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceInstallation();
        }
        return instance;
    }

    private String readDeviceId(File installation) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        // Reads the whole file as one string, decoding with the platform default charset, the same
        // one writeDeviceId encodes with.
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private void setDeviceId(String deviceId)
    {
        // Only a change between two non-empty ids is reported; the first assignment is stored
        // without logging.
        if (!TextUtils.isEmpty(this.deviceId) && !TextUtils.isEmpty(deviceId) && !this.deviceId.equals(deviceId))
        {
            RemoteLogger.getInstance().logFatal("DeviceIdCache", "Device id has changed");
        }

        this.deviceId = deviceId;
    }

    private void writeDeviceId(File installation, String legacyUuid) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        // A null or empty legacy id falls back to a fresh random UUID, so an install that already
        // had a "uuid" preference keeps that id.
        String id = TextUtils.isEmpty(legacyUuid) ? UUID.randomUUID().toString() : legacyUuid;
        out.write(id.getBytes());
        out.close();
    }

    private void writeRxInstallMarker(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        out.write("NeedsRxInstallEvent".getBytes());
        out.close();
    }

    private void writeSnowplowInstallMarker(File installation) throws IOException
    {
        FileOutputStream out = new FileOutputStream(installation);
        out.write("NeedsSnowplowInstallEvent".getBytes());
        out.close();
    }

    public void clearRxInstallMarker(Context context)
    {
        new File(context.getFilesDir(), "NeedsRxInstallEvent").delete();
    }

    public void clearSnowplowInstallMarker(Context context)
    {
        // Session logging is switched off in memory before the marker is deleted, so the tracker
        // stops now rather than at the next load.
        AnalyticsTracker.getInstance().setSessionLogging(false);
        new File(context.getFilesDir(), "NeedsSnowplowInstallEvent").delete();
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public synchronized void loadInstallationState(Context context)
    {
        File needsRxInstallMarker = new File(context.getFilesDir(), "NeedsRxInstallEvent");
        File needsSnowplowInstallMarker = new File(context.getFilesDir(), "NeedsSnowplowInstallEvent");
        File isBranchInstallMarker = new File(context.getFilesDir(), "IsBranchInstall");

        // Only the first load in a process touches the id file; later calls skip straight to
        // refreshing the three analytics flags.
        if (deviceId == null)
        {
            File installation = new File(context.getFilesDir(), "Installation");
            try
            {
                if (!installation.exists())
                {
                    AnalyticsTracker.getInstance().setAutoTrack(true);

                    SharedPreferences prfs = context.getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
                    String legacyUuid = prfs.getString("uuid", null);
                    writeDeviceId(installation, legacyUuid);
                    writeRxInstallMarker(needsRxInstallMarker);
                    writeSnowplowInstallMarker(needsSnowplowInstallMarker);

                    new ImportLegacyDataTask(context).execute();
                }
                else if (PrefsHelper.getInstallTime(context) < 0)
                {
                    // An existing installation whose stored install time is negative has that
                    // value cleared.
                    PrefsHelper.clearInstallTime(context);
                }
                setDeviceId(readDeviceId(installation));
            }
            catch (Exception e)
            {
                // Any failure here is rethrown unchecked, so the caller fails instead of carrying
                // on with a null id.
                throw new RuntimeException(e);
            }
        }

        boolean isCookieInstall = needsRxInstallMarker.exists();
        AnalyticsTracker.getInstance().setCookiesEnabled(isCookieInstall);

        boolean loggingRequired = needsSnowplowInstallMarker.exists();
        AnalyticsTracker.getInstance().setSessionLogging(loggingRequired);

        boolean isBranchInstall = isBranchInstallMarker.exists();
        AnalyticsTracker.getInstance().setBatchEnabled(isBranchInstall);
    }

    public synchronized void markBranchInstall(Context context)
    {

        final Context appContext = context.getApplicationContext();
        // Batching is enabled at once, even when the marker already exists or its write has not
        // finished yet.
        AnalyticsTracker.getInstance().setBatchEnabled(true);

        File isBranchInstallMarker = new File(appContext.getFilesDir(), "IsBranchInstall");
        if (isBranchInstallMarker.exists())
        {
            return;
        }

        // The marker file is written through RxHelper.runCompletable rather than inline; an
        // IOException from run is left to that helper.
        RxHelper.runCompletable(new io.reactivex.functions.Action()
        {
            @Override
            public void run() throws IOException
            {
                File isBranchInstallMarker = new File(appContext.getFilesDir(), "IsBranchInstall");
                FileOutputStream out = new FileOutputStream(isBranchInstallMarker);
                out.write("IsBranchInstall".getBytes());
                out.close();
            }
        });
    }
}
