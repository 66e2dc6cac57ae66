/*
 * OpenGL ES 2.0 renderer for a fixed test scene. onSurfaceCreated builds the camera and a group
 * holding a brown halfpipe, a green grid and a small route mesh. onSurfaceChanged sets the
 * perspective and viewport. Each frame, onDrawFrame activates the shader, clears, and draws the
 * group with the identity matrix as the parent transform. GLSurfaceView calls onSurfaceCreated
 * before onSurfaceChanged, so the camera exists when its perspective is set.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Circle;
import com.ixvatro.common.opengl.opengl20.Cube;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Halfpipe;
import com.ixvatro.common.opengl.opengl20.Mesh;
import com.ixvatro.common.opengl.opengl20.RouteMesh;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.camera.Camera;
import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GDC11Renderer implements GLSurfaceView.Renderer {

	/**
	 * Light direction along +z, passed to every draw.
	 */
	private final float[] lightVector = {0f,0f,1f};
	
	// green
	static float green[] = { 0.2f, 1.0f, 0.2f };

	// brown
	static float brown[] = { 0.7f, 0.4f, 0.2f };

	// red
	static float red[] = { 0.9f, 0.0f, 0.0f };

	// gold
	static float gold[] = { 0.9f, 0.8f, 0.1f };

	// black
	static float black[] = { 0.0f, 0.0f, 0.0f };

	private Shader shader;
	private Mesh halfpipe;
	private Mesh circle;
	private Mesh grid;
	/**
	 * Filled in onSurfaceCreated and used as the parent transform for the whole group.
	 */
	float[] identityMatrix = new float[16];
	private Camera camera;


	private Group group;

	private Cube cube;

	public void onDrawFrame(GL10 unused) {
		shader.use();
		shader.clearView();
		group.draw(identityMatrix,shader,camera,lightVector);
	}

	public void onSurfaceChanged(GL10 unused, int width, int height) {
		// Near plane 0.1, far plane 15, so scene parts farther than 15 units are clipped.
		camera.setPerspective(width, height, 0.1f, 15);
		Shader.setViewPort(width, height);
	}

	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		Matrix.setIdentityM(identityMatrix, 0);
		camera = new Camera();
		group = new Group();

		halfpipe = new Halfpipe(50);
		halfpipe.setColor(brown);
		halfpipe.setY(-1.0f);
		group.addChild(halfpipe);

		circle = new Circle(1.0f, 32, 0.67f);
		circle.setColor(red);

		grid = new Grid(30, 30);
		grid.setColor(green);
		grid.setPosition(0f, 0f, 0f);
		// The 30×30 grid is stretched five times in x and z only.
		grid.setScaleX(5f);
		grid.setScaleZ(5f);
		grid.setUseLight(false);
		group.addChild(grid);

		cube = new Cube(1, 1, 1);
		cube.setColor(new float[]{1,0,0});
		
		// An L-shaped route with two legs of 100 units each; the 0.01 scale below shrinks each leg
		// to 1 unit.
		Route r = new Route();
		r.addPoint(new RoutePoint(0,0));		
		r.addPoint(new RoutePoint(100,0));
		r.addPoint(new RoutePoint(100,100));		
		
		RouteMesh rm = new RouteMesh(r, 10f);		
		rm.setScaleX(0.01f);
		rm.setScaleY(0.01f);
		rm.setScaleZ(0.01f);
		group.addChild(rm);		
	}
}
