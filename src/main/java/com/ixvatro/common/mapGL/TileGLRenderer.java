package com.ixvatro.common.mapGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Draws a list of GLSprites (map tiles) in a pixel-sized orthographic projection. In vertex mode
 * each sprite is drawn as a textured grid, optionally from hardware buffers; otherwise with the
 * draw_texture extension. Textures are uploaded on the GL thread when a sprite is first drawn and
 * deleted when the sprite leaves the list.
 */
public class TileGLRenderer implements GLSurfaceView.Renderer {

	private final Context context;
	private ArrayList<GLSprite> sprites = new ArrayList<GLSprite>();
	/**
	 * Filled by setSprites and emptied in onDrawFrame, because textures and buffers may only be
	 * deleted on the GL thread.
	 */
	private final List<GLSprite> released = new ArrayList<GLSprite>();
	private boolean useVerts = true;
	private boolean useHardwareBuffers = false;

	public TileGLRenderer(Context context) {
		this.context = context;
	}

	/** Replaces the sprites to draw; textures of sprites no longer listed are freed. */
	public synchronized void setSprites(ArrayList<GLSprite> newSprites) {
		for (GLSprite old : sprites) {
			// contains compares by identity, since GLSprite does not override equals. A sprite
			// object reused by the caller keeps its texture.
			if (!newSprites.contains(old)) {
				released.add(old);
			}
		}
		sprites = newSprites;
	}

	/**
	 * Chooses vertex arrays (with or without hardware buffers) or the draw_texture extension.
	 */
	public synchronized void setVertMode(boolean useVerts, boolean useHardwareBuffers) {
		this.useVerts = useVerts;
		// Hardware buffers are used only in vertex mode, as the draw_texture path never reads the
		// grid.
		this.useHardwareBuffers = useVerts && useHardwareBuffers;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.8f, 0.8f, 0.8f, 1);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_DITHER);
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		// A new context has none of the old textures and buffers.
		synchronized (this) {
			for (GLSprite sprite : sprites) {
				sprite.textureName = 0;
				sprite.grid.invalidateHardwareBuffers();
			}
			released.clear();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit per pixel with the origin at the bottom left, so sprite x and y are window
		// pixels with y up.
		gl.glOrthof(0.0f, width, 0.0f, height, 0.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		for (GLSprite sprite : released) {
			if (sprite.textureName != 0) {
				gl.glDeleteTextures(1, new int[] { sprite.textureName }, 0);
				sprite.textureName = 0;
			}
			sprite.grid.releaseHardwareBuffers(gl);
		}
		released.clear();

		// Only colour is cleared, since depth testing is disabled.
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		for (GLSprite sprite : sprites) {
			if (sprite.textureName == 0) {
				// Uploaded lazily here, because GL calls need the GL thread.
				sprite.textureName = loadTexture(gl, sprite);
			}
			gl.glBindTexture(GL10.GL_TEXTURE_2D, sprite.textureName);
			if (useVerts) {
				if (useHardwareBuffers && !sprite.grid.usingHardwareBuffers()) {
					sprite.grid.createBufferObjects(gl);
				}
				gl.glPushMatrix();
				gl.glLoadIdentity();
				// Moves the grid, whose corner is at 0, 0, to the sprite's lower left corner.
				gl.glTranslatef(sprite.x, sprite.y, sprite.z);
				sprite.grid.draw(gl, true, false);
				gl.glPopMatrix();
			} else {
				// draw_texture takes the crop rectangle set on the texture and window coordinates.
				((GL11Ext) gl).glDrawTexfOES(sprite.x, sprite.y, sprite.z, sprite.width, sprite.height);
			}
		}
	}

	private int loadTexture(GL10 gl, GLSprite sprite) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, sprite.bitmap, 0);
		if (gl instanceof GL11) {
			// The crop rectangle used by draw_texture: the whole bitmap, upside down for GL.
			int[] crop = { 0, sprite.bitmap.getHeight(), sprite.bitmap.getWidth(), -sprite.bitmap.getHeight() };
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		}
		return textures[0];
	}
}
