/*
 * Static helpers that package a KmlRoot as a KMZ archive. writekmzToFile opens the target and
 * delegates to writekmzToStream, which serializes the tree into a doc.kml entry with Simple XML
 * and then appends six raw icon resources as further entries. The other helpers supply the app's
 * screen overlay with its information text, and a size estimate that allows for the same six
 * resources.
 */
package pellera.skiapp.kml;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import pellera.skiapp.archive.ZipStream;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.lite.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class KmlTools {

    /**
     * Copies one raw resource into a new zip entry called name. length starts at 1 only so the
     * loop is entered; the loop ends when read returns -1, and zero-length reads write nothing.
     * The input stream is closed in the finally block even when writing fails, while the zip
     * stream stays open for the next entry.
     */
    private static void addRawFileToZip (Context context, ZipStream zipStream, int id, String name)
            throws IOException {
        InputStream inputStream = context.getResources().openRawResource(id);
        try {
            ZipEntry zipEntry = new ZipEntry(name);
            zipStream.putNextEntry(zipEntry);
            byte[] buffer = new byte[0x1000];
            int length = 1;
            while (length >= 0) {
                length = inputStream.read(buffer);
                if (length > 0) {
                    zipStream.write(buffer, 0, length);
                }
            }
            zipStream.flush();
            zipStream.drainDeflater();
        } finally {
            inputStream.close();
        }
    }


    /**
     * The logo icon reference depends on forWeb; both ScreenOverlaySizeRotationXY values use 0.5
     * and 1.0 with fraction units, and the last two arguments are null.
     */
    public static ScreenOverlay buildScreenOverlay (Context context, boolean forWeb, ProcessingMonitor processingMonitor) {
        return new ScreenOverlay(
                processingMonitor,
                context.getString(R.string.app_name),
                getSkiappInfoText(context),
                new Icon(
                        processingMonitor,
                        context.getResources().getString(forWeb ? R.string.kmlexport_logoicon_web : R.string.kmlexport_logoicon)
                ),
                new ScreenOverlaySizeRotationXY(processingMonitor, 0.5f, 1.0f, "fraction", "fraction"),
                new ScreenOverlaySizeRotationXY(processingMonitor, 0.5f, 1.0f, "fraction", "fraction"),
                null,
                null
        );
    }


    /**
     * Scales the KML size by 33.5 and adds 4096 bytes for each of the six resource files, so a
     * kmlSize of 1000 gives 33500 + 24576 = 58076; the float product is truncated by the int cast.
     */
    public static int getApproxKmzSize (int kmlSize) {
        // plus resource files
        return (int) (kmlSize * 33.5f) + 6 * 4096;
    }


    /**
     * Builds an HTML fragment: the first text, a link labelled with the app name, the version name
     * followed by a space, and the closing text.
     */
    public static String getSkiappInfoText (Context context) {
        StringBuffer description = new StringBuffer();
        description.append(context.getString(R.string.kmlexport_appinfo1));
        description.append(" <a href=\"");
        description.append(context.getString(R.string.kmlexport_appinfolink));
        description.append("\">");
        description.append(context.getString(R.string.app_name));
        description.append("</a> ");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            description.append(packageInfo.versionName);
            description.append(' ');
        }
        catch (PackageManager.NameNotFoundException exception) {
            // leave out the version
        }
        description.append(context.getString(R.string.kmlexport_appinfo2));
        return description.toString();
    }


    public static void writekmzToFile (Context context, KmlRoot kmlRoot, BackupFile backupFile)
            throws IOException {
        // The stream is closed in the finally block whether or not the write succeeds.
        OutputStream outputStream = backupFile.openOutput();
        try {
            writekmzToStream(context, kmlRoot, outputStream);
        } finally {
            outputStream.close();
        }
    }


    public static void writekmzToStream (Context context, KmlRoot kmlRoot, OutputStream outputStream)
            throws IOException {
        // The doc.kml entry is opened before serializing because Persister writes straight into
        // the zip stream.
        Serializer serializer = new Persister();
        ZipStream zipStream = new ZipStream(outputStream);
        ZipEntry zipEntry = new ZipEntry("doc.kml");
        zipStream.putNextEntry(zipEntry);
        try {
            serializer.write(kmlRoot, zipStream);
        } catch (Exception e) {
            throw new IOException(e.getClass().getName() + ":" + e.getMessage());
        }
        // The compressed KML is flushed and drained before the next entry starts, the same steps
        // addRawFileToZip takes for each resource.
        zipStream.flush();
        zipStream.drainDeflater();
        // icon resources
        addRawFileToZip(context, zipStream, R.raw.downhill, context.getString(R.string.kmlexport_downhillicon));
        addRawFileToZip(context, zipStream, R.raw.lift_2, context.getString(R.string.kmlexport_lifticon));
        addRawFileToZip(context, zipStream, R.raw.walk, context.getString(R.string.kmlexport_walkicon));
        addRawFileToZip(context, zipStream, R.raw.hold, context.getString(R.string.kmlexport_holdicon));
        addRawFileToZip(context, zipStream, R.raw.arrow, context.getString(R.string.kmlexport_arrowicon));
        addRawFileToZip(context, zipStream, R.raw.logo, context.getString(R.string.kmlexport_logoicon));
        // Finishing and closing after the last resource completes the archive.
        zipStream.finish();
        zipStream.close();
    }


}
