package pellera.skiapp.gpx;

import android.content.Context;

import pellera.skiapp.GeoPoint2;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;
import pellera.skiapp.monitor.ProcessingMonitor;

import java.io.IOException;
import java.io.OutputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Tools for gpx data structure
 */
public class GpxTools {
	/**
	 * Fill a segment and append it to a GPX root node
	 * @param state Application state (needed to obtain app specific strings from Android resources)
	 * @param labelProvider Provider for name strings
	 * @param gpx Root node of GPX file
	 * @param segmentNumber running segment counter number (starting with 1)
	 * @param segment Segment to be appended
	 * @param monitor Processing monitor to enable progress notification
	 */
	public static void appendSegment(final SkiApplication state, final LabelProvider labelProvider,
								final GpxRoot gpx, final int segmentNumber, final Segment segment,
                                     final ProcessingMonitor monitor) {
		// add metadata to gpx object
		final Track track = new Track();
		track.name = labelProvider.title(segment);
		if (segment.getNote() != null && segment.getNote().length() > 0) {
			track.comment = segment.getNote();
		}
		track.trackNumber = segmentNumber;
		track.trackType = Segment.typeName(state.getResources(), segment.state);
		// convert all coordinates to Lat/Long and add them as track points
		final TrackSegment trackSegment = new TrackSegment();
		track.trackSegments.add(trackSegment);
		// Both objects are reused for every point to avoid allocating per sample.
		final Vec3d ecef = new Vec3d(0, 0, 0);
		final GeoPoint2 latLon = new GeoPoint2();
		// positions holds three values (x, y, z) per point; pointData holds nine per point.
		for (int idx = 0; idx < segment.pointCount; ++idx) {
			ecef.x = segment.positions[idx * 3];
			ecef.y = segment.positions[idx * 3 + 1];
			ecef.z = segment.positions[idx * 3 + 2];
			latLon.fromEcef(ecef);
			final Waypoint trackPoint = new Waypoint(monitor);

			trackPoint.setLatitude(latLon.latitude);
			trackPoint.setLongitude(latLon.longitude);
			// Offset 4 is seconds added to startTime in milliseconds; e.g. startTime 1000 and 2.5
			// gives 3500.
			final long sampleTimestamp = segment.startTime + (long) (segment.pointData[9 * idx + 4] * 1000);
			final double latFromRightRadian = Math.asin(segment.pointData[9 * idx + 1]);
			trackPoint.timestampZulu = new Timestamp(sampleTimestamp);
			trackPoint.heightOfGeoidMeters = segment.pointData[9 * idx + 3];
			// Every exported point is marked as a 3d fix.
			trackPoint.fixType = FixEnum.ThreeDim.value();
			trackPoint.positionDilutionOfPrecision = segment.pointData[9 * idx + 5];
			// Offset 8 is converted from radians to degrees and truncated; e.g. 1.5708 gives 90.
			trackPoint.courseDegrees = (int) ((float) segment.pointData[9 * idx + 8] * (180.0f / 3.1415926535897932384626433832795028842f));
			trackPoint.metricSpeed = segment.pointData[9 * idx + 0];
			trackSegment.trackPoints.add(trackPoint);
		}
		// append track to gpx object
		gpx.tracks.add(track);
	}

	public static GpxRoot buildInitializedGpxRoot(final SkiApplication state) {
		final GpxRoot gpxRoot = new GpxRoot(getCreatorSoftware(state));
		// initialize metadata
		gpxRoot.metadata = new Metadata();
		gpxRoot.metadata.fileCreationTime = new Timestamp(System.currentTimeMillis());
		return gpxRoot;
	}

	/**
	 * Update file extent in metadata part. This method assumes that all waypoints
	 * have been added to the tracks.
	 * @param gpxRoot Root node of GPX XML file
	 */
	public static void enhanceMetadataBounds(final GpxRoot gpxRoot) {
		// Does nothing if there is no root or no metadata. With no track points the extent is left
		// null.
		if (gpxRoot != null && gpxRoot.metadata != null) {
			Bounds extent = null;
			for (Track track : gpxRoot.tracks) {
				for (TrackSegment segment : track.trackSegments) {
					for (Waypoint waypoint : segment.trackPoints) {
						if (extent == null) {
							extent = new Bounds(waypoint);
						} else {
							extent.append(waypoint);
						}
					}
				}
			}
			gpxRoot.metadata.fileCoordinateExtent = extent;
		}
	}

	/**
	 * An unknown version_type adds no name, so the result starts with the space before the
	 * version.
	 */
	private static String getCreatorSoftware(final SkiApplication state) {
		final StringBuffer buffer = new StringBuffer();
		switch (state.getResources().getInteger(R.integer.version_type)) {
			case 0:
				buffer.append(state.getString(R.string.app_name_free));
				break;
			case 1:
				buffer.append(state.getString(R.string.app_name_pro));
				break;
			case 2:
				buffer.append(state.getString(R.string.app_name_dev));
				break;
		}
		buffer.append(" ").append(state.getString(R.string.version_name));
		return buffer.toString();
	}

	public static void writeGpxToFile(final Context ctx, final GpxRoot theGpx, final BackupFile destinationFile) throws IOException {
		final OutputStream outputStream = destinationFile.openOutput();
		writeGpxToStream(ctx, theGpx, outputStream);
		outputStream.close();
	}

	public static void writeGpxToStream(final Context ctx, final GpxRoot theGpx, final OutputStream outputStream) throws IOException {
		final Format format = new Format("<?xml version=\"1.0\" encoding= \"UTF-8\" ?>");

		final Serializer persister = new Persister(format);
		try {
			persister.write(theGpx, outputStream);
			outputStream.flush();
		}
		catch(Exception ex) {
			// Any serializer failure is rethrown as IOException with the exception's class name
			// and message; the stream is closed either way.
			throw new IOException(ex.getClass().getName() + ":" + ex.getMessage());
		}
		finally {
			outputStream.close();
		}
	}
}
