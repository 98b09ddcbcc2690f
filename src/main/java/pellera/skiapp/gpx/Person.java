/*
 * Maps a GPX person element with an optional name, e-mail and link, written in that order.
 */
package pellera.skiapp.gpx;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Структура для определения человека (обычно, автора или 
 * отправителя). 
 */
@Order(elements={"name","email", "link"})
public class Person {
	
	@Element(name="name", required=false)
	public String name;

	@Element(name="email", required=false)
	public EMail email;

	@Element(name="link", required=false)
	public Link personInfoLink;
}
