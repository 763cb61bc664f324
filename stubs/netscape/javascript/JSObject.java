package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the browser's JavaScript bridge that a Java plug-in hands to an applet
 * (Java 17's jdk.jsobject module no longer has getWindow(Applet)). No browser is here:
 * the window it answers takes each script and runs nothing.
 * Build and run the applet with the jdk.jsobject module left out of the module graph.
 */
public abstract class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject() {
			@Override
			public Object eval(String script) {
				return null;
			}
		};
	}

	public abstract Object eval(String script);
}
