/*
 * Reads and writes FixEnum as its GPX text through value and fromValue, so "dgps" maps to
 * DifferentialGps, and unknown text makes read throw IllegalArgumentException.
 */
package pellera.skiapp.gpx;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class FixEnumConverter implements Converter<FixEnum> {
    @Override
    public FixEnum read(final InputNode node) throws Exception {
        return FixEnum.fromValue(node.getValue());
    }

    @Override
    public void write(final OutputNode node, final FixEnum value) {
        node.setValue(value.value());
    }
}
