package com.ixvatro.common.mapGL;

import android.graphics.Bitmap;

/**
 * One textured rectangle of a TileGLRenderer scene: a map tile at x, y (its lower left corner, in
 * pixels with y up) of width by height pixels, drawn from a bitmap.
 */
public class GLSprite {

	public final String key;
	public float x;
	public float y;
	/**
	 * Never set here, so it stays 0 unless a caller sets it. It is passed as the depth to
	 * glTranslatef and glDrawTexfOES.
	 */
	public float z;
	public final float width;
	public final float height;
	/**
	 * Kept so the texture can be uploaded again after the renderer resets textureName for a new
	 * context.
	 */
	final Bitmap bitmap;
	/** GL texture name, 0 until the renderer has uploaded the bitmap. */
	int textureName;
	final Grid grid;

	public GLSprite(String key, Bitmap bitmap, float width, float height) {
		this.key = key;
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		// A quad of the sprite's size; texture row 0 (the top of the bitmap) at the top edge.
		grid = new Grid(2, 2, false);
		grid.set(0, 0, 0f, 0f, 0f, 0f, 1f, null);
		grid.set(1, 0, width, 0f, 0f, 1f, 1f, null);
		grid.set(0, 1, 0f, height, 0f, 0f, 0f, null);
		grid.set(1, 1, width, height, 0f, 1f, 0f, null);
	}
}
