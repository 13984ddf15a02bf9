/*
 * MIDlet that on its first start builds one GameScene, attaches it, makes it the current display
 * and starts it, forwarding pause and destroy to it.
 */
package ToCARD3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScene;

public class ToCARD3_2 extends MIDlet {
	private ToCARD3_2 midlet;
	private GameScene scene = null;
	public ToCARD3_2() { midlet = this; }
	public final void destroyApp(boolean unconditional) { if (scene != null) scene.destroy(); }
	public final void pauseApp() {
                 scene.requestPause();
	}
	public final void startApp() {
            // Guards against building a second scene when startApp runs again after a pause.
            if (scene == null) {
                scene = new GameScene(midlet);
                scene.attach(midlet);
                Display.getDisplay(this).setCurrent(scene);
                scene.start();
            }
	}	
	public final void quitApp() { midlet.destroyApp(false); midlet.notifyDestroyed(); midlet = null; }
}
