/*
 * Builds a text string as a group of character meshes, each made from a point outline looked up in
 * a static font table. loadFont must have filled that table before any text is constructed,
 * because createMesh reads the outline for every character. Each character becomes a RouteMesh
 * under an inner root group and is placed one unit further along x.
 */
package com.ixvatro.common.opengl.opengl20.font;

import android.app.Activity;

import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Route;

import java.util.HashMap;

public class Mdv3DFont extends Group {

	/**
	 * Maps a one-character string to its outline as space-separated "x,y" pairs; being static,
	 * loading a font replaces it for every instance.
	 */
	private static HashMap<String, String> fontDescription = new HashMap<String, String>();
	
	private final Group root;
	
	private final float thickness;
	
	public Mdv3DFont(final String text) {
		super();
		this.root = new Group();
		this.thickness = 0.1f;
		// The characters are drawn as this mesh's child, placed with it.
		addChild(root);
		
		for (int i = 0; i < text.length(); i++) {
			final String c = text.substring(i, i + 1);
			final Mesh m = this.createMesh(c);
			// Each character advances one unit along x, so the third character sits at x = 2.
			m.setPosition(i, 0, 0);
			root.addChild(m);
			
		}
	}
	
	public static void loadFont(final Activity context, final int fontId) {
		// Cleared first so keys from a previously loaded font do not remain.
		fontDescription.clear();
		// Lese Ressource
		final String Content = TextHelper.loadResToString(fontId, context);
		final String[] Records = Content.split("\n");
		for (String r : Records) {
			// Each line has the form key=points: the text before '=' is the character, the text
			// after it is its point list.
			final String[] Cols = r.split("=");
			fontDescription.put(Cols[0], Cols[1]);			
		}
	}
	
	protected Mesh createMesh(final String c) {
		final Route r = new Route();
		// "0,0 1,0.5" becomes a route through (0,0) and (1,0.5).
		final String[] pointDescription = fontDescription.get(c).split(" ");
		for (int i = 0; i < pointDescription.length; i++) {
			final String[] p = pointDescription[i].split(",");
			final float x = Float.parseFloat(p[0]);
			final float y = Float.parseFloat(p[1]);			
			r.addPoint(x, y);
		}
		return new RouteMesh(r, 0.1f);
	}

}
