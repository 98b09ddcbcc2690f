/*
 * GPX fix types, each mapped to the text written in XML, for example ThreeDim to "3d";
 * FixEnumConverter uses these strings when reading and writing.
 */
package pellera.skiapp.gpx;

import org.simpleframework.xml.convert.Convert;

@Convert(FixEnumConverter.class)
public enum FixEnum {

	None("none"), TwoDim("2d"), ThreeDim("3d"), DifferentialGps("dgps"), PpsMilitarySignalUsed("pps");
	private final String value;

	FixEnum(String v) {
		value = v;
	}

	public final String value() {
		return value;
	}

	/**
	 * Searches linearly for an exact, case-sensitive match; unknown text, or null, throws
	 * IllegalArgumentException.
	 */
	public static FixEnum fromValue(final String v) {
		for (final FixEnum c : FixEnum.values()) {
			if (c.value.equals(v)) {
				return c;
			}
		}
		throw new IllegalArgumentException(v);
	}

	@Override
	public final String toString() {
		return value;
	}

	/**
	 * Returns the 1-based declaration position, so None gives 1 and TwoDim gives 2; null gives 0.
	 */
	public static int getNr(final FixEnum ftc) {
		for (int i = 0; i < FixEnum.values().length; ++i) {
			if (FixEnum.values()[i] == ftc) {
				return i + 1;
			}
		}
		return 0;
	}
}
