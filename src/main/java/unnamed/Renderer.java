package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/** holds the bytes of one text entry and renders a world through m3g Graphics3D. */
public final class Renderer {

	/** m3g engine renderer (set by init). */
	public Graphics3D graphics3D;
	public byte[] text;
	/** replace the character at the first occurrence of stringReplace with stringModified; without one the text stays */
	public void replaceText(String stringModified, String stringReplace){
		final String lText	= new String(text);
		int location			= lText.indexOf(stringReplace);
		if (location < 0) return;
		// Exactly one character is cut at the match, whatever the length of stringReplace.
		String lReplaced			= lText.substring(0,location)+stringModified+lText.substring(location+1,lText.length());
		text				= lReplaced.getBytes();
	}
	/** view dimensions captured at init, uploaded to viewport each frame. */
	private static int viewWidth, viewHeight;

	public Renderer() { }

	public Renderer(byte[] pSource, int pStart, int pLength)
	{
		// One byte more than the copied length is allocated, so text always ends with a zero byte.
		text			= new byte[pLength+1];
		System.arraycopy(pSource, pStart, text, 0, pLength);
	}

	/** release camera/lights back to engine and drop renderer. */
	public final void dispose() {
		graphics3D.setCamera(null, null);
		graphics3D.resetLights();
		graphics3D = null;
	}

	/** grab the Graphics3D instance and remember the viewport size. */
	public final void init(int width,int height)
	{
        graphics3D        = Graphics3D.getInstance();

        // These are static: every Renderer shares the size, and the last init wins.
        viewWidth        = width;
		viewHeight        = height;
	}

	/** bind graphics + viewport + m3g box and render. */
	public final void draw(Graphics graphics,HudState box)
	{
		// The target is released in finally even if render throws; render errors are dropped and
		// the frame is left undrawn.
		graphics3D.bindTarget(graphics,true,0);
		graphics3D.setViewport(0,0,viewWidth,viewHeight);

        try
        {
            graphics3D.render(box);
        }
        catch(Exception e)
        {
        }
		finally
		{
			graphics3D.releaseTarget();
		}
	}

}
