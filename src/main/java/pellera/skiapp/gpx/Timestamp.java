/*
 * Wraps milliseconds since the epoch and exposes them to Simple XML as the element's text through
 * the annotated string getter and setter. These format and parse through one shared
 * TimestampParser.
 */
package pellera.skiapp.gpx;

import org.simpleframework.xml.Text;

/**
 * Метка времени. Сериализуется в ISO8601 YYYY-MM-DDTHH:MM:SSZ
 */
public class Timestamp {
	/**
	 * Created on the first call to getParser and then reused by every Timestamp.
	 */
	private static TimestampParser singletonParser = null;
	private static TimestampParser getParser() {
		if (singletonParser == null) singletonParser = new TimestampParser();
		return singletonParser;
	}
	
	private long value;
	
	public Timestamp(long value) {
		this.value = value;
	}
	
	public Timestamp(String value) {
		setStringValue(value);
	}
	
	@Text
	public String getStringValue() {
		return getParser().encode(value);
	}

	public long getValue() {
		return value;
	}
	
	@Text
	public void setStringValue(String svalue) {
		value = getParser().parse(svalue);
	}
	
	public String toString() {
		return getStringValue();
	}
}
