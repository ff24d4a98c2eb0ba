package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the browser's JavaScript bridge of the Java plug-in, with the members the applet
 * calls. Each applet's window holds a page whose form, eval("document.forms[0]"), keeps the
 * fields the applet asks for with getMember. The page prints what it receives: "field=value" for
 * each value set on a field, and "submitted" when eval("document.forms[0].submit()") submits the
 * form.
 */
public class JSObject {

	private static final Map<Applet, JSObject> WINDOWS = new HashMap<Applet, JSObject>();

	private final String name;
	private final Map<String, Object> members = new LinkedHashMap<String, Object>();

	private JSObject(String name) {
		this.name = name;
	}

	public static synchronized JSObject getWindow(Applet applet) {
		return WINDOWS.computeIfAbsent(applet, a -> new JSObject("window"));
	}

	public Object eval(String script) {
		if (script.endsWith(".submit()")) {
			System.out.println("submitted");
			return null;
		}
		return getMember(script);
	}

	/** A member the page has not got yet is made as an empty object, like a form's field. */
	public Object getMember(String member) {
		return members.computeIfAbsent(member, JSObject::new);
	}

	public void setMember(String member, Object value) {
		members.put(member, value);
		System.out.println(name + "=" + value);
	}
}
