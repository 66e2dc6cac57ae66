package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;

import com.ixvatro.common.map.layer.MapConfiguration;
import com.ixvatro.common.opengl.opengl10.Cube;
import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.gis.Area;
import com.ixvatro.efa.gis.GISObjectManager;
import com.ixvatro.efa.gis.Street;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fixed-function ES 1.x renderer that draws a single cube around a set centre.
 */
public class MapRendererGL10 implements GLSurfaceView.Renderer, GISObjectManager.GISObjectUpdateListener {
	private final Odv center;
	private FloatBuffer ambientLightColor;
	private FloatBuffer diffLightColor;
	private FloatBuffer lightPosition;
	private final Group root;
	private final GISObjectManager gisMgr;
	/**
	 * Roll is in degrees; 90 means looking straight down and the volume keys change it by 5.
	 */
	private float roll = 75f;

	public MapRendererGL10() {
		root = new Group();
		center = new Odv();
		center.setCoords(4471098, 827000);

		resetLights();

		gisMgr = new GISObjectManager(AppConfig.getInstance().Map_Name);
		requestGIS();
	}

	public float getRoll() {
		return roll;
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// Rotating by 90 - roll tilts the scene; at roll 90 there is no tilt.
		float deltaRoll = 90f - roll;
		// Moves the scene 4 units away from the camera and 1 down, so it sits inside the 1 to 10
		// frustum.
		gl.glTranslatef(0, -1.0f, -4f);
		gl.glRotatef(deltaRoll, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(0.0f, 0.0f, 1.0f, 0.0f);

		if (root != null) {
			root.draw(gl);
		}
	}

	public void onNewAreaObjects(ArrayList<Area> areas) {
	}

	public void onNewLineObjects(ArrayList<Street> lines) {
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// make adjustments for screen ratio
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Near 1 and far 10 bound the visible depth.
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Only ambient light is set; the diffuse colour and position buffers are built but not
		// passed to GL here.
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLightColor);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_LIGHTING);
	}

	public void setMapConfiguration(MapConfiguration mapConfig) {
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setViewport(int x, int y, int zoom) {
	}

	/**
	 * Clears the scene and adds a single 2x2x2 cube.
	 */
	protected void requestGIS() {
		root.clear();

		root.add(new Cube(2f, 2f, 2f));
	}

	protected void resetLights() {
		float[] colors = { 1f, 1f, 1f, 1f };
		// Direct buffers in native order are needed so GL can read them straight from memory.
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4); // (# of
																		// coordinate
																		// values
																		// *
																		// 4
																		// bytes
																		// per
																		// float)
		cbb.order(ByteOrder.nativeOrder()); // use the device hardware's native
											// byte order
		ambientLightColor = cbb.asFloatBuffer(); // create a floating point
													// buffer from the ByteBuffer
		ambientLightColor.put(colors); // add the coordinates to the FloatBuffer
		ambientLightColor.position(0); // set the buffer to read the first
										// coordinate

		float[] diffColors = { 1f, 1f, 1f, 1f };
		cbb = ByteBuffer.allocateDirect(diffColors.length * 4); // (# of
																// coordinate
																// values * 4
																// bytes per
																// float)
		cbb.order(ByteOrder.nativeOrder()); // use the device hardware's native
											// byte order
		diffLightColor = cbb.asFloatBuffer(); // create a floating point buffer
												// from the ByteBuffer
		diffLightColor.put(diffColors); // add the coordinates to the FloatBuffer
		diffLightColor.position(0); // set the buffer to read the first
									// coordinate

		float[] pos = { 0f, 0f, 2f, 1f };
		cbb = ByteBuffer.allocateDirect(pos.length * 4); // (# of coordinate
															// values * 4 bytes
															// per float)
		cbb.order(ByteOrder.nativeOrder()); // use the device hardware's native
											// byte order
		lightPosition = cbb.asFloatBuffer(); // create a floating point buffer
												// from the ByteBuffer
		lightPosition.put(pos); // add the coordinates to the FloatBuffer
		lightPosition.position(0); // set the buffer to read the first
									// coordinate
	}
}
