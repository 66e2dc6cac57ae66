package com.ixvatro.common.ui.hud.hud3d;

import android.opengl.GLSurfaceView;

import com.ixvatro.common.opengl.opengl10.Group;
import com.ixvatro.common.opengl.opengl10.Pyramid;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MainLoop;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a 3D compass arrow on a translucent surface over the camera picture. Each heartbeat it
 * takes the device's bearing, pitch and roll from the GlobalDataManager, so the arrow keeps
 * pointing north as the device turns.
 */
public class NavigationRenderer implements GLSurfaceView.Renderer, MainLoop.HeartbeatListener {

	private final Group arrow = new Group();
	/**
	 * Written by onHeartbeat and read on the GL render thread; volatile makes each new value
	 * visible there. The three are not updated together, so a frame can mix two heartbeats.
	 */
	private volatile float bearing;
	private volatile float pitch;
	/**
	 * 90 is upright, so no tilt is applied before the first heartbeat.
	 */
	private volatile float roll = 90f;

	public NavigationRenderer() {
		arrow.add(new Pyramid(0.5f, 1.5f));
	}

	@Override
	public void onHeartbeat(long sinceLastHeartbeat) {
		GlobalDataManager gdm = GlobalDataManager.getInstance();
		bearing = gdm.getBearing();
		pitch = gdm.getPitch();
		roll = gdm.getRoll();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Alpha 0 leaves undrawn pixels transparent, so the picture below shows through.
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		gl.glShadeModel(GL10.GL_SMOOTH);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		float ratio = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Near 1 and far 10 put the arrow at z = -4 inside the frustum.
		gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(0, -0.5f, -4f);
		// Tilt the ground plane with the device (roll 90 is upright), then turn north to the front.
		gl.glRotatef(90f - roll, 1f, 0f, 0f);
		gl.glRotatef(pitch, 0f, 0f, 1f);
		gl.glRotatef(bearing, 0f, 1f, 0f);
		// The pyramid's tip lies along -z, the way the arrow points.
		gl.glColor4f(1f, 0.6f, 0f, 1f);
		arrow.draw(gl);
	}
}
