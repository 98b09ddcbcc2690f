package pellera.skiapp.gpx;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

class TimestampParser {
	/**
	 * 'Z' is a literal, so the zone is set to UTC in the constructor. Text with fractional seconds
	 * or a numeric offset does not reach the Z and fails to parse.
	 */
	private final SimpleDateFormat timestampParser = 
		new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	/**
	 * Создаёт форматировщик метки времени
	 */
	@SuppressLint("SimpleDateFormat")
	public TimestampParser() {
		// Without this the local zone would be applied while the output still ends in Z.
		timestampParser.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Переводит указанное значение в стандартный формат представления.
	 * @param timestamp значение
	 * @return Представление в виде строки
	 */
	public String encode(long timestamp) {
		// The value is milliseconds since the epoch; encode(0) gives the epoch at 00:00:00 UTC.
		Date javaTimestamp = new Date(timestamp);
		return timestampParser.format(javaTimestamp);
	}

	/**
	 * Переводит указанное значение в стандартный формат представления.
	 * @param timestamp значение или null, если не используется
	 * @return Представление в виде строки или null
	 */
	public String encode(Long timestamp) {
		return timestamp != null ? encode(timestamp.longValue()) : null;
	}
	
	/**
	 * Преобразует стандартное представление в timestamp.
	 * @param gpxTimestamp строковое представление или null, если 
	 * указанное значение не используется
	 * @return Значение метки времени
	 */
	public long parse(String gpxTimestamp) {
		try {
			// Null maps to 0, which cannot be told apart from the epoch itself; parseToLong keeps
			// null as null.
			return gpxTimestamp != null ? timestampParser.parse(gpxTimestamp).getTime() : 0;
		} catch (ParseException e) {
			// Malformed text surfaces as an unchecked exception wrapping the ParseException.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Преобразует стандартное представление в timestamp
	 * @param gpxTimestamp строковое представление или null, если 
	 * указанное значение не используется
	 * @return Значение метки времени или null
	 */
	public Long parseToLong(String gpxTimestamp) {
		try {
			return gpxTimestamp != null ? timestampParser.parse(gpxTimestamp).getTime() : null;
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
