package stubs.start;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's download service, played by the start (Robolectric's DownloadManager only records the
 * requests): each new request is fetched into its destination file and marked successful or failed,
 * then DOWNLOAD_COMPLETE with its id goes to the app's manifest receivers (Robolectric registers none),
 * as the system delivers it. The system numbers downloads from 1 (its database rows), Robolectric
 * from 0: the count is moved on by one first.
 */
class Downloads {
    private long next = 1;

    Downloads() {
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    void follow() {
        long last = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        for (; next <= last; next++) {
            DownloadManager.Request request = dm.getRequest(next);
            if (request == null) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
                File file = new File(r.getDestination().getPath());
                file.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream()) {
                    r.setTotalSize(Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING));
                }
                r.setBytesSoFar(r.getTotalSize());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            System.out.println("(download " + next + " " + r.getUri() + ": "
                    + (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? r.getTotalSize() + " bytes" : "failed") + ")");
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, next);
            for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(done, 0)) {
                try {
                    ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, done);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
