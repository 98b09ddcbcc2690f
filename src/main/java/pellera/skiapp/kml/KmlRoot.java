/*
 * The top-level kml element; its Document children are written inline, straight under the root.
 */
package pellera.skiapp.kml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "kml")
public class KmlRoot {

    @ElementList(entry = "Document", inline = true)
    public List<Document> documents = new ArrayList<>();

}
