/*
 * Turns recorded ski tracks into a KML object tree. exportSegment wraps one segment in a document.
 * exportStage builds a document for a whole stage, with an HTML statistics table as its
 * description and one folder per kept segment. Both paths share buildSegmentFolder, which composes
 * the segment's HTML balloon table, a normal/highlight line style pair and the line placemark. For
 * main segments it also spaces velocity-arrow placemarks along the track, each made by
 * addSamplePlacemark, which interpolates speed, time, height and heading between two track points.
 * Strings come from the Context, numbers go through the UnitFormatter, and titles come from the
 * LabelProvider field.
 */
package pellera.skiapp.kmlexport;

import android.content.Context;
import android.graphics.Color;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.Stage;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.views.map.osm.OsmMapTiles;
import pellera.skiapp.kml.BalloonStyle;
import pellera.skiapp.kml.Document;
import pellera.skiapp.kml.Folder;
import pellera.skiapp.kml.Icon;
import pellera.skiapp.kml.IconStyle;
import pellera.skiapp.kml.KmlRoot;
import pellera.skiapp.kml.KmlTools;
import pellera.skiapp.kml.LabelStyle;
import pellera.skiapp.kml.LineString;
import pellera.skiapp.kml.LineStyle;
import pellera.skiapp.kml.Pair;
import pellera.skiapp.kml.Placemark;
import pellera.skiapp.kml.Point;
import pellera.skiapp.kml.ScreenOverlay;
import pellera.skiapp.kml.Style;
import pellera.skiapp.kml.StyleMap;
import pellera.skiapp.lite.R;

public final class KmlExporter {
	private final Context context;
	private final UnitFormatter formatter;
	/**
	 * Source of segment and stage titles and descriptions. It is the only field that
	 * buildSegmentFolder reads directly; context and formatter reach it as parameters.
	 */
	private final LabelProvider namer;
	
	public KmlExporter(final Context context, final UnitFormatter formatter, final LabelProvider namer) {
		this.context = context;
		this.formatter = formatter;
		this.namer = namer;
	}
	
	/**
	 * Builds the folder for one segment: a name of the form "type #segnum: title, duration", an
	 * HTML note whose rows depend on the segment state, and a line placemark with a type colour
	 * and a highlight colour. When isMain is true it also adds a subfolder of velocity arrows
	 * whose visibility follows isVis. segnum is printed as given, so the caller decides the
	 * numbering. A non-null generalNote is appended after a rule at the end of the note.
	 */
	private Folder buildSegmentFolder(
			final Context context,
			final UnitFormatter formatter,
			final Segment seg,
			final int segnum,
			final boolean isMain,
			final boolean isVis,
			final String generalNote,
			final boolean useWeb,
			final ProcessingMonitor monitor) {

		// build name
		final String segHeader = context.getString(Segment.typeStringRes(seg.state));
		final StringBuffer segName = new StringBuffer();
		segName.append(segHeader);
		segName.append(" #");
		segName.append(segnum);
		segName.append(": ");
		segName.append(namer.title(seg));
		segName.append(", ");
		formatter.appendDurationMs(segName, seg.duration);
		
		// which rows apply to this segment type (0 = hold, 1 = walking, 2 = lift, 3 = downhill)
		final boolean isSkiOrWalk = seg.state != 0;
		final boolean isUphill = seg.state != 2;
		final boolean isDownhill = seg.state == 3;
		
		// build note
		final StringBuffer sb = new StringBuffer();
		sb.append("<table border=\"0\">");
		sb.append("<col width=\"160\"><col width=\"250\">");
		
		sb.append("<tr><td align=\"right\">");
		sb.append("</td><td align=\"center\">");
		sb.append("<p><img src=\"");
		// The icon picks a local or web image according to useWeb. A state outside 0 to 3 matches
		// no case and leaves the src attribute empty.
		switch(seg.state) {
			case 3:
				sb.append(context.getString(useWeb ? R.string.kmlexport_downhillicon_web : R.string.kmlexport_downhillicon));
				break;
			case 2:
				sb.append(context.getString(useWeb ? R.string.kmlexport_lifticon_web : R.string.kmlexport_lifticon));
				break;
			case 1:
				sb.append(context.getString(useWeb ? R.string.kmlexport_walkicon_web : R.string.kmlexport_walkicon));
				break;
			case 0:
				sb.append(context.getString(useWeb ? R.string.kmlexport_holdicon_web : R.string.kmlexport_holdicon));
				break;
		}
		sb.append("\" alt=\"");
		sb.append(segHeader);
		sb.append("\"></p>");
		sb.append("</td></tr>");
		
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getResources().getString(R.string.overview_type));
		sb.append("</td><td align=\"center\">");
		sb.append(segHeader);
		sb.append("</td></tr>");
		
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getResources().getString(R.string.overview_name));
		sb.append("</td><td align=\"center\">");
		sb.append(namer.title(seg));
		sb.append("</td></tr>");
		
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getResources().getString(R.string.overview_quality));
		sb.append("</td><td align=\"center\">");
		// meanSlope is scaled by 100 and truncated toward zero, so 0.876 shows as 87%.
		sb.append(Integer.toString((int) (100.f * seg.meanSlope)) + "%");
		sb.append("</td></tr>");
		
		if (isSkiOrWalk) {
			sb.append("<tr><td align=\"right\">");
			sb.append(context.getResources().getString(R.string.overview_length));
			sb.append("</td><td align=\"center\">");
			formatter.appendDistance(sb, seg.length);
			sb.append("</td></tr>");
		}
		
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getResources().getString(R.string.overview_duration));
		sb.append("</td><td align=\"center\">");
		formatter.appendDurationMs(sb, seg.duration);
		sb.append("</td></tr>");
		
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getResources().getString(R.string.overview_height_range));
		sb.append("</td><td align=\"center\">");
		formatter.appendFeet(sb, seg.minHeight);
		// When the heights differ the cell reads min-max, plus the climb in brackets for non-hold
		// segments, for example 1200-1500 (300) followed by the unit. With equal heights only the
		// single value and the unit are shown.
		if (seg.minHeight < seg.maxHeight) {
			sb.append("-");
			formatter.appendFeet(sb, seg.maxHeight);
			if (isSkiOrWalk) {
				sb.append(" (");
				formatter.appendFeet(sb, seg.maxHeight - seg.minHeight);
				sb.append(")");
			}
			sb.append(" ");
		}
		sb.append(formatter.getAltitudeUnit());
		sb.append("</td></tr>");
		
		if (isSkiOrWalk) {
			sb.append("<tr><td align=\"right\">");
			sb.append(context.getResources().getString(R.string.overview_average_pitch));
			sb.append("</td><td align=\"center\">");
			formatter.appendGradePercent(sb, seg.getAverageGrade());
			sb.append("</td></tr>");
		}
		
		if (isSkiOrWalk && isUphill) {
			sb.append("<tr><td align=\"right\">");
			sb.append(context.getResources().getString(R.string.overview_max_speed));
			sb.append("</td><td align=\"center\">");
			formatter.appendSpeed(sb, seg.getMaxSpeed());
			sb.append("</td></tr>");
		}
		
		if (isSkiOrWalk) {
			sb.append("<tr><td align=\"right\">");
			sb.append(context.getResources().getString(R.string.overview_average_speed));
			sb.append("</td><td align=\"center\">");
			formatter.appendSpeed(sb, seg.getAverageSpeed());
			sb.append("</td></tr>");
		}
		
		if (isDownhill) {
			sb.append("<tr><td align=\"right\">");
			sb.append(context.getResources().getString(R.string.overview_calories));
			sb.append("</td><td align=\"center\">");
			formatter.appendCalories(sb, seg.getEstimatedEnergy());
			sb.append("</td></tr>");
		}
		
		sb.append("</table>");
		
		sb.append("<h3>");
		sb.append(context.getString(R.string.kmlexport_seg_notetitle));
		sb.append("</h3>");
		final String personalNote = seg.getNote();
		// An empty personal note is replaced by a localised placeholder, so the heading is never
		// left without text.
		sb.append(personalNote.length() == 0 ? context.getString(R.string.kmlexport_seg_noteempty) : personalNote);
		
		if (generalNote != null) {
			sb.append("<hr>");
			sb.append(generalNote);
		}
		
		final String segNote = sb.toString();
		
		final Folder segFolder = new Folder(monitor, segName.toString(), 1, null);
		
		// how to highlight it
		final StyleMap normalStyleMap = new StyleMap(monitor, null);
		// The normal state draws the line in the segment type's colour and the highlight state in
		// a fixed highlight colour. Both use the same width settings, so only the colour differs
		// between the two states.
		final Pair normalPair = new Pair(monitor, "normal",
				new Style(monitor, null,
						new LineStyle(context.getResources().getColor(Segment.typeColorRes(seg.state)), 3.f, 5.f, 1)));
		final Pair highlightPair = new Pair(monitor, "highlight",
				new Style(monitor, null,
						new LineStyle(context.getResources().getColor(R.color.kmlexport_highlight_track), 3.f, 5.f, 1)));
		normalStyleMap.pairs.add(normalPair);
		normalStyleMap.pairs.add(highlightPair);
		
		// the track itself
		final LineString segTrack = new LineString(true, seg.positions);
		
		// add the track to the folder
		final Placemark segPlacemark = new Placemark(monitor, segName.toString(), 1, segNote.toString(), null, normalStyleMap, segTrack);
		// The segment line is the only placemark in this folder; arrows go into a child folder
		// added below.
		segFolder.placemarks.add(segPlacemark);
		
		// export the velocity arrows if required
		if (isMain == true) {
			// how it should be displayed
			final Pair normalPair2 = new Pair(monitor, "normal",
					new Style(monitor,
							null,
							null,
							new IconStyle(0.675f, new Icon(monitor, context.getResources().getString(R.string.kmlexport_arrowicon)), "northUp"),
							new LabelStyle(Color.YELLOW, 0.75f),
							new BalloonStyle(null, Color.BLACK)));
			final Pair highlightPair2 = new Pair(monitor, "highlight",
					new Style(monitor,
							null,
							null,
							new IconStyle(0.75f, new Icon(monitor, context.getResources().getString(R.string.kmlexport_arrowicon)), "northUp"),
							new LabelStyle(Color.YELLOW, 0.9f),
							new BalloonStyle(null, Color.BLACK)));
			// All arrows share this style map. Its highlight state enlarges the icon from 0.675 to
			// 0.75 and the label from 0.75 to 0.9. Each arrow placemark also carries its own style
			// for colour and heading.
			final StyleMap arrowStyleMap = new StyleMap(monitor, "velocity_arrow");
			arrowStyleMap.pairs.add(normalPair2);
			arrowStyleMap.pairs.add(highlightPair2);
			
			// where it is visible 
			final Folder arrowFolder = new Folder(
					monitor,
					context.getResources().getString(R.string.kmlexport_seg_velarrowname),
					isVis ? 1 : 0,
					null);
			// The arrow folder is hidden unless isVis is set. The stage export passes false, so
			// its arrows start switched off.
			segFolder.folders.add(arrowFolder);
			arrowFolder.styleMap.add(arrowStyleMap);
			
			// cover the track with placemarks, about every 25 distance units
			float prevDistance = 0.f;
			// Walks every point, with prevDistance holding the distance of the last arrow. The
			// first and last points always get an arrow. Elsewhere an arrow is due once a point
			// lies at least 25 beyond the last one, and one of three placements is chosen. With
			// pointCount 0 nothing is added; with 1 a single arrow is placed.
			for (int pt = 0; pt < seg.pointCount; pt++) {
				final float newDistance = seg.getDistanceAt(pt);
				if (pt == seg.pointCount - 1 || pt == 0) {
					// add at the track's beginning/end
					addSamplePlacemark(context, formatter, seg, isVis, arrowStyleMap, arrowFolder, pt, pt, 0.f, monitor);
					// At pt 0 prevDistance takes that point's own distance, so spacing is measured
					// from the segment's first distance value rather than from zero.
					prevDistance = newDistance;
				}
				else if (newDistance - prevDistance >= 25.f) {
					// add in the middle of the track
					final float sampleDiff = newDistance - prevDistance;
					final float prevPointDistance = seg.getDistanceAt(pt - 1);
					final float prevSampleDiff = prevPointDistance - prevDistance;
					// If the previous point is far enough along (at least 17.67767) and falls
					// short of the 25 mark by less than the current point overshoots it, the arrow
					// goes on the previous point and the loop steps back. Example: last arrow at
					// 0, points at 20 and 40. Since 25-20=5 is less than 40-25=15, the arrow lands
					// at 20, and 40 is then re-tested against 20, giving 20, which is below 25.
					if (prevSampleDiff >= 17.67767f &&
							25.f - prevSampleDiff < sampleDiff - 25.f) {
						addSamplePlacemark(context, formatter, seg, isVis, arrowStyleMap, arrowFolder, pt - 1, pt - 1, 0.f, monitor);
						prevDistance = prevPointDistance;
						// check this point again against the new sample position
						pt--;
					}
					else if (sampleDiff > 35.35534f) {
						// A long gap gets several evenly spaced arrows interpolated between pt-1
						// and pt. Example: last arrow at 0, previous point at 5, current point at
						// 80. Then dupCount=(int)(97.68/25)=3 and the spacing is 26.67. The
						// targets 26.67, 53.33 and 80 give fractions (target-5)/75 of about 0.289,
						// 0.644 and 1.0.
						final int dupCount = (int) ((sampleDiff + 17.67767f) / 25.f);
						final float adjustedSampleDistance = sampleDiff / (float) dupCount;
						float targetDist = adjustedSampleDistance;
						for (int dup = 0; dup < dupCount; dup++) {
							
							addSamplePlacemark(
									context,
									formatter,
									seg,
									isVis,
									arrowStyleMap,
									arrowFolder,
									pt - 1,
									pt,
									(targetDist - prevSampleDiff) / (sampleDiff - prevSampleDiff),
									monitor);
							
							targetDist += adjustedSampleDistance;
						}
						// The last target equals sampleDiff, so the final arrow of the burst sits
						// on pt, and prevDistance moves there.
						prevDistance = newDistance;
					}
					else {
						// Otherwise the arrow goes on the current point. Example: last arrow at 0,
						// points at 10 and 30. 10 is below 17.67767 and 30 is not above 35.35534,
						// so the arrow lands at 30.
						addSamplePlacemark(context, formatter, seg, isVis, arrowStyleMap, arrowFolder, pt, pt, 0.f, monitor);
						prevDistance = newDistance;
					}
					
				}
			}
		}
		
		return segFolder;
	}
	
	/**
	 * Adds one arrow placemark at fraction frac of the distance from pt0 to pt1; pt0 equal to pt1
	 * with frac 0 means exactly that point. Its name is the formatted speed. Its balloon is a
	 * table of timestamp, speed, height, distance, elapsed time, pitch and accuracy. Its own style
	 * tints the icon by relative speed and turns it to the heading.
	 */
	private static void addSamplePlacemark(final Context context, final UnitFormatter formatter, final Segment segment, final boolean isVis, final StyleMap styleMap, final Folder arrowFolder, final int pt0, final int pt1, final float frac, final ProcessingMonitor monitor) {
		// find the time fraction between pt0 & pt1 based on distance and speed
		final float v0 = segment.getSpeedAt(pt0);
		final float v1 = segment.getSpeedAt(pt1);
		final float time0 = segment.getElapsedAt(pt0);
		final float time1 = segment.getElapsedAt(pt1);
		final float dist0 = segment.getDistanceAt(pt0);
		final float dist1 = segment.getDistanceAt(pt1);
		float timeFrac = frac;
		// Speed is assumed to change at a constant rate a from v0 to v1, so distance after t is
		// v0*t + a*t*t/2. Solving for the time that covers frac of the distance and dividing by
		// the time for the whole distance gives timeFrac. Example: v0=2, v1=4, deltaTime=2,
		// deltaDist=6 give a=1, b=16 and timeAtEnd=2; frac 0.5 gives (-2+sqrt(10))/2, about 0.581.
		// With near-zero elapsed time, including pt0 equal to pt1, timeFrac stays equal to frac.
		if (time1 - time0 > 0.001f) {
			final float deltaTime = time1 - time0;
			final float deltaDist = dist1 - dist0;
			final float a = (v1 - v0) / deltaTime;
			final float b = v0 * v0 + 2 * a * deltaDist;
			if (Math.abs(a) > 0.001f && b > 0.f) {
				final float timeAtEnd = (-v0 + (float) Math.sqrt(b)) / a;
				timeFrac = (-v0 + (float) Math.sqrt(v0 * v0 + 2 * a * frac * deltaDist)) / (a * timeAtEnd);
			}
			else if (v0 > 0.001f) {
				// With near-zero acceleration or non-positive b, constant speed v0 is assumed, so
				// the time share follows from distance over speed. If v0 is also near zero,
				// timeFrac keeps the value of frac.
				timeFrac = frac * deltaDist / (deltaTime * v0);
			}
			// The negated comparisons also catch NaN, which becomes 1. Every result ends up within
			// 0 to 1.
			if (!(timeFrac < 1.f)) {
				timeFrac = 1.f;
			}
			if (!(timeFrac > 0.f)) {
				timeFrac = 0.f;
			}
		}
		
		// interpolate values; speed and time by time, the rest by distance
		final float speed = v0 * (1.f - timeFrac) + v1 * timeFrac;
		final float time = time0 * (1.f - timeFrac) + time1 * timeFrac;
		final float distance = dist0 * (1.f - frac) + dist1 * frac;
		final float height = segment.getHeightAt(pt0) * (1.f - frac) + segment.getHeightAt(pt1) * frac;
		final float pitch = segment.getExtraAt(pt0) * (1.f - frac) + segment.getExtraAt(pt1) * frac;
		final float accuracy = segment.getAccuracyAt(pt0) * (1.f - frac) + segment.getAccuracyAt(pt1) * frac;
		// the angle is blended along the shorter way round the circle and kept in [0, 2π)
		final float ang0 = segment.getAuxAt(pt0);
		float angDiff = segment.getAuxAt(pt1) - ang0;
		// Example: ang0 6.1 and a pt1 angle of 0.2 differ by -5.9, which becomes about 0.383 after
		// adding 2π. At frac 0.5 the sum 6.29 passes 2π and wraps to about 0.009.
		if (angDiff > (float) Math.PI) {
			angDiff -= 2.f * (float) Math.PI;
		}
		else if (angDiff < -(float) Math.PI) {
			angDiff += 2.f * (float) Math.PI;
		}
		float velAngle = ang0 + angDiff * frac;
		if (velAngle < 0.f) {
			velAngle += 2.f * (float) Math.PI;
		}
		else if (velAngle >= 2.f * (float) Math.PI) {
			velAngle -= 2.f * (float) Math.PI;
		}

		// estimate percentage of full velocity, at least 20km/h as max. speed
		final float velPct = speed / Math.max(segment.getMaxSpeed(), 20.f / 3.6f);
		
		// speed number
		final StringBuffer speedStr = new StringBuffer();
		// The speed text is built on its own because it becomes the placemark name; the table
		// repeats it.
		formatter.appendSpeed(speedStr, speed);
		
		// make snippet
		final StringBuffer sb = new StringBuffer();
		sb.append("<table border=\"0\">");
		sb.append("<tr><th align=\"center\" colspan=\"2\">");
		sb.append("<b>");
		// The interpolated elapsed value is multiplied by 1000 before it is added to startTime,
		// and the date is formatted with the segment's time zone offset. The elapsed-time row
		// below truncates the same value with an int cast.
		sb.append(formatter.formatDate(segment.startTime + (long) (time * 1000.f), segment.timeZoneOffset));
		sb.append("</b>");
		sb.append("</th></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_speed));
		sb.append("</td><td align=\"center\">");
		formatter.appendSpeed(sb, speed);
		sb.append("</td></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_height));
		sb.append("</td><td align=\"center\">");
		formatter.appendAltitude(sb, height);
		sb.append("</td></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_dist));
		sb.append("</td><td align=\"center\">");
		formatter.appendDistance(sb, distance);
		sb.append("</td></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_time));
		sb.append("</td><td align=\"center\">");
		UnitFormatter.appendDuration(sb, (int) time);
		sb.append("</td></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_pitch));
		sb.append("</td><td align=\"center\">");
		formatter.appendGradePercent(sb, pitch);
		sb.append("</td></tr>");
		sb.append("<tr><td align=\"right\">");
		sb.append(context.getString(R.string.kmlexport_seg_accuracy));
		sb.append("</td><td align=\"center\">");
		formatter.appendDistance(sb, accuracy);
		sb.append("</td></tr>");
		sb.append("</table>");
		
		// The heading is turned by 180 degrees and wrapped into 0 to 359. velAngle π/2 gives
		// 90-180=-90, then 270; velAngle 0 gives -180, then 180. The int cast truncates toward
		// zero before the shift.
		final int kmlAng = (int) (velAngle * 180 / 3.141592f) - 180;
		final int bearingHeading = kmlAng + (kmlAng < 0 ? 360 : 0);
		// velPct divides speed by the larger of the segment's max speed and 20/3.6, about 5.56. At
		// speed 3 with max speed 4 the divisor is 5.56, giving about 0.54, which heatColor turns
		// into the arrow colour.
		final int arrowColor = TrackBuffer.heatColor(velPct, 255);
		
		// build style, placemark & point
		final Style vStyle = new Style(monitor,
				null,
				null,
				new IconStyle(arrowColor, bearingHeading),
				null,
				null);
		// The point receives both indices and frac rather than a ready coordinate.
		final Point vPoint = new Point(segment.positions, pt0, pt1, frac);
		// Each placemark refers to the shared style map and also carries its own style, which
		// holds that arrow's colour and heading.
		final Placemark vPlacemark = new Placemark(
				monitor,
				speedStr.toString(),
				isVis ? 1 : 0,
				sb.toString(),
				null,
				styleMap,
				vStyle,
				vPoint);
		arrowFolder.placemarks.add(vPlacemark);
	}
	
	/**
	 * Exports one segment as a complete KML root. The document is named after the app and the
	 * segment's description and carries the app info note and the screen overlay. It holds a
	 * single folder numbered 1, whose arrows are built and visible.
	 */
	public final KmlRoot exportSegment(
			final Segment seg,
			final boolean useWeb,
			final ProcessingMonitor monitor) {
		
		final StringBuffer name = new StringBuffer();
		name.setLength(0);
		name.append(context.getResources().getString(R.string.app_name));
		name.append(" - ");
		name.append(context.getResources().getString(R.string.kmlexport_seg_doctitle));
		name.append(' ');
		name.append(namer.description(seg));
		
		final KmlRoot outRoot = new KmlRoot();

		// The app info block serves both as the document description and as the footer of the
		// segment note.
		final String generalNote = "<div>" +
			"<small>" +
			KmlTools.getSkiappInfoText(context) +
			"</small>" +
			"</div>";
		
		final ScreenOverlay so = KmlTools.buildScreenOverlay(context, useWeb, monitor);
		
		// create kml document and add to root object
		final Document kmlDoc = new Document(name.toString(), 1, generalNote, so);
		outRoot.documents.add(kmlDoc);
		
		// add segment's folder
		kmlDoc.folders.add(buildSegmentFolder(context, formatter, seg, 1, true, true, generalNote, useWeb, monitor));

		return outRoot;
	}
	
	/**
	 * Exports a whole stage: one document whose description is a statistics table, then the stage
	 * note and app info, and one folder per kept segment in track order. The figures come from the
	 * track's overlay object. The stage note, title and description come from the stage returned
	 * by getMap.
	 */
	public final KmlRoot exportStage(
			final SegmentTrack inTrack,
			final boolean useWeb, 
			final ProcessingMonitor monitor) {
		
		final Stage trackStage = inTrack.getMap();
		
		// app info shown below each note
		final String generalNote = "<div>" +
			"<small>" +
			KmlTools.getSkiappInfoText(context) +
			"</small>" +
			"</div>";
		
		// add stats to beginning
		{
			final StringBuffer sb = new StringBuffer();
			
			final OsmMapTiles statsBuf = inTrack.getOverlay();
			// statsStage may be null; the heading then shows '-' in place of its description and
			// title.
			final Stage statsStage = statsBuf.getTrackSegment();
			sb.append("<h3>");
			sb.append(context.getResources().getString(R.string.statistics_title));
			sb.append(' ');
			sb.append(statsStage != null ? AndroidMetaDataPostprocessor.getInstance().description(statsStage) : '-');
			sb.append(": \"");
			sb.append(statsStage != null ? AndroidMetaDataPostprocessor.getInstance().title(statsStage) : '-');
			sb.append("\"</h3>");
			
			// One label column precedes four value columns in the order downhill, lift, walk,
			// hold. Cells that do not apply get the statistics_empty string, and the last rows
			// span all four columns.
			sb.append("<table border=\"0\">");
			
			sb.append("<tr>");
			sb.append("<th>");
			sb.append("</th>");
			sb.append("<th>");
			sb.append("<img src=\"");
			sb.append(context.getResources().getString(useWeb ? R.string.kmlexport_downhillicon_web : R.string.kmlexport_downhillicon));
			sb.append("\">");
			sb.append("<br>");
			sb.append(context.getString(R.string.segment_type_downhill));
			sb.append("</th>");
			sb.append("<th>");
			sb.append("<img src=\"");
			sb.append(context.getResources().getString(useWeb ? R.string.kmlexport_lifticon_web : R.string.kmlexport_lifticon));
			sb.append("\">");
			sb.append("<br>");
			sb.append(context.getString(R.string.segment_type_lift));
			sb.append("</th>");
			sb.append("<th>");
			sb.append("<img src=\"");
			sb.append(context.getResources().getString(useWeb ? R.string.kmlexport_walkicon_web : R.string.kmlexport_walkicon));
			sb.append("\">");
			sb.append("<br>");
			sb.append(context.getString(R.string.segment_type_walk));
			sb.append("</th>");
			sb.append("<th>");
			sb.append("<img src=\"");
			sb.append(context.getResources().getString(useWeb ? R.string.kmlexport_holdicon_web : R.string.kmlexport_holdicon));
			sb.append("\">");
			sb.append("<br>");
			sb.append(context.getString(R.string.segment_type_hold));
			sb.append("</th>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_count));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			// The ski and lift counts add a second figure in brackets, taken from the CountAll
			// getters.
			sb.append(statsBuf.getSkiCount());
			sb.append(" (");
			sb.append(statsBuf.getSkiCountAll());
			sb.append(")");
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getLiftCount());
			sb.append(" (");
			sb.append(statsBuf.getLiftCountAll());
			sb.append(")");
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getWalkCount());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getHoldCount());
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_height));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendAltitude(sb, statsBuf.getSkiHeight());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendAltitude(sb, statsBuf.getLiftHeight());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_length));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDistance(sb, statsBuf.getSkiLength());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDistance(sb, statsBuf.getLiftLength());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDistance(sb, statsBuf.getWalkLength());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_avgvel));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendSpeed(sb, statsBuf.getSkiAverageSpeed());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendSpeed(sb, statsBuf.getLiftAverageSpeed());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendSpeed(sb, statsBuf.getWalkAverageSpeed());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("</tr>");

			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_maxvel));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendSpeed(sb, statsBuf.getSkiMaxSpeed());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(context.getResources().getString(R.string.statistics_empty));
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_timeshare));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getSkiTimeShare());
			sb.append('%');
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getLiftTimeShare());
			sb.append('%');
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getWalkTimeShare());
			sb.append('%');
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			sb.append(statsBuf.getHoldTimeShare());
			sb.append('%');
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_duration));
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDurationMs(sb, statsBuf.getSkiDuration());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDurationMs(sb, statsBuf.getLiftDuration());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDurationMs(sb, statsBuf.getWalkDuration());
			sb.append("</td>");
			sb.append("<td align=\"center\">");
			formatter.appendDurationMs(sb, statsBuf.getHoldDuration());
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_wait_for_lift));
			sb.append("</td>");
			sb.append("<td align=\"center\" colspan=\"4\">");
			sb.append(context.getResources().getString(R.string.statistics_wait_for_lift_timeshare));
			sb.append(" ");
			// The wait-for-lift row joins a percentage and a duration in one spanning cell.
			sb.append(statsBuf.getLiftTimeSharePercent());
			sb.append("%, ");
			sb.append(context.getResources().getString(R.string.statistics_wait_for_lift_duration));
			sb.append(" ");
			formatter.appendDurationMs(sb, statsBuf.getWaitForLiftDuration());
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_totalcalories));
			sb.append("</td>");
			sb.append("<td align=\"center\" colspan=\"4\">");
			formatter.appendCalories(sb, statsBuf.getTotalCalories());
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_heightrange));
			sb.append("</td>");
			sb.append("<td align=\"center\" colspan=\"4\">");
			final float minHeight = statsBuf.getMinHeight();
			final float maxHeight = statsBuf.getMaxHeight();
			// Unlike the per-segment note, this height range always prints min-max and the
			// difference, even when the two heights are equal.
			formatter.appendFeet(sb, minHeight);
			sb.append("-");
			formatter.appendFeet(sb, maxHeight);
			sb.append(" (");
			formatter.appendFeet(sb, maxHeight - minHeight);
			sb.append(")");
			sb.append(" ");
			sb.append(formatter.getAltitudeUnit());
			sb.append("</td>");
			sb.append("</tr>");
			
			sb.append("<tr>");
			sb.append("<td align=\"right\">");
			sb.append(context.getResources().getString(R.string.statistics_totaltime));
			sb.append("</td>");
			sb.append("<td align=\"center\" colspan=\"4\">");
			formatter.appendDurationMs(sb, statsBuf.getTotalDuration());
			sb.append("</td>");
			sb.append("</tr>");
			sb.append("</table>");
			
			sb.append("<h3>");
			sb.append(context.getString(R.string.kmlexport_stage_notetitle));
			sb.append("</h3>");
			final String stageNote = trackStage.getNote();
			// An empty stage note is replaced by a placeholder, and the app info is always
			// appended after a rule.
			sb.append(stageNote.length() == 0 ? context.getString(R.string.kmlexport_stage_noteempty) : stageNote);
			sb.append("<hr>");
			sb.append(generalNote);
			
			final String preTableStr =
			
			context.getResources().getString(R.string.app_name) +
			" - " +
			context.getResources().getString(R.string.kmlexport_stage_doctitle) +
			' ' + namer.description(trackStage) +
			": \"" +
			namer.title(trackStage) +
			"\"";
			
			// create kml document and add to root object
			final ScreenOverlay so = KmlTools.buildScreenOverlay(context, useWeb, monitor);
			// The document name is built through the LabelProvider, while the statistics heading
			// above uses AndroidMetaDataPostprocessor.
			final Document kmlDoc = new Document(preTableStr, 1, sb.toString(), so);
			final KmlRoot outRoot = new KmlRoot();
			outRoot.documents.add(kmlDoc);

			// add document's folders
			for (int i = 0; i < inTrack.size(); i++) {
				final Segment seg = inTrack.segmentAt(i);
				final boolean isMain;
				final Folder segFolder;
				// Every non-hold segment gets a folder with velocity arrows (isMain true).
				if (seg.state != 0) {
					// moving: skiing, walking or lift
					isMain = true;
					segFolder = buildSegmentFolder(context, formatter, seg, i + 1, isMain, false, generalNote, useWeb, monitor);
				}
				else {
					// waiting: only kept between two matching neighbours
					if (i <= 0 || i + 1 >= inTrack.size()) {
						// disregard
						continue;
					}
					final Segment prevSeg = inTrack.segmentAt(i - 1);
					final Segment nextSeg = inTrack.segmentAt(i + 1);
					// A hold segment is kept only when follows and precedes both accept its
					// neighbours. Kept holds get no arrows because isMain is false.
					if (!seg.follows(prevSeg) || !seg.precedes(nextSeg)) {
						// disregard
						continue;
					}
					isMain = false;
					segFolder = buildSegmentFolder(context, formatter, seg, i + 1, isMain, false, generalNote, useWeb, monitor);
				}
				
				// add to stage folder
				kmlDoc.folders.add(segFolder);
			}
			
			return outRoot;
		}
	}
}
