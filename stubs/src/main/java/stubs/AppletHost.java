package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Label;
import java.net.URL;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * STAND-IN for the browser page that hosts the applet with the Java plug-in, an example host:
 * opens the page's window with the applet in it, answers the applet's parameters, calls init()
 * and exits. The page's form is netscape.javascript.JSObject, which prints the fields it
 * receives. The Windows store is WindowsStoreProvider, read from the file named by
 * -Dwindows.my.store. The applet reads the store only on Windows, so os.name is set to a Windows
 * name once the window is up: set on the command line, it breaks AWT's font loading.
 *
 * Usage: AppletHost <applet class> name=value ...
 */
public class AppletHost {

	public static void main(String[] args) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Security.addProvider(new WindowsStoreProvider());
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return params.get(name);
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		JFrame page = new JFrame("Applet host: " + args[0]);
		page.add(new Label(params.toString()), java.awt.BorderLayout.NORTH);
		page.add(applet);
		page.setSize(500, 120);
		page.setVisible(true);
		System.setProperty("os.name", "Windows 10");
		applet.init();
		page.dispose();
		System.exit(0);
	}
}
