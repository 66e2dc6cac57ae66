/*
 * Builds and draws a fixed 3D scene with OpenGL ES 2.0. When the surface is created it sets the
 * clear colour and depth test, compiles the shader from the code given earlier, and builds a group
 * holding a ground grid and a block. A surface size change sets the viewport and the camera's
 * perspective. Each frame ticks the camera, activates and clears through the shader, then draws
 * the group from an identity root transform with a fixed light vector. setShader must be called
 * before the surface is created, because onSurfaceCreated compiles through the shader.
 */
package com.ixvatro.common.map3d;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Cube;
import com.ixvatro.common.opengl.opengl20.Grid;
import com.ixvatro.common.opengl.opengl20.Group;
import com.ixvatro.common.opengl.opengl20.Shader;
import com.ixvatro.common.opengl.opengl20.camera.Camera;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of the 3D map scene: a ground grid with a block on it, seen through the
 * given camera, which is ticked every frame. The shader is compiled when the surface is created.
 */
public class MapRendererGL20 implements GLSurfaceView.Renderer {

	private static final float[] LIGHT_VECTOR = { 0f, 1f, 1f };
	private static final float[] GROUND_COLOR = { 0.2f, 0.8f, 0.2f };
	private static final float[] BLOCK_COLOR = { 0.9f, 0.8f, 0.1f };

	private Camera camera = new Camera();
	private Shader shader;
	private String vertexShaderCode;
	private String fragmentShaderCode;
	private final float[] identityMatrix = new float[16];
	private Group scene;

	/**
	 * A camera set after onSurfaceChanged has no perspective from this renderer until the surface
	 * size changes again.
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void setShader(Shader shader, String vertexShaderCode, String fragmentShaderCode) {
		this.shader = shader;
		this.vertexShaderCode = vertexShaderCode;
		this.fragmentShaderCode = fragmentShaderCode;
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		Matrix.setIdentityM(identityMatrix, 0);
		// Compiling needs a current GL context, which the renderer only has inside these callbacks
		// on the GL thread.
		shader.compile(vertexShaderCode, fragmentShaderCode);

		scene = new Group();
		Grid ground = new Grid(20, 20);
		ground.setColor(GROUND_COLOR);
		// The grid is stretched 200 times along x and z and left unscaled along y.
		ground.setScale(200f, 1f, 200f);
		ground.setUseLight(false);
		scene.addChild(ground);

		Cube block = new Cube(20, 20, 20);
		block.setColor(BLOCK_COLOR);
		block.setY(10f);
		scene.addChild(block);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		Shader.setViewPort(width, height);
		// 1 and 1000 are the near and far clip distances; anything nearer or farther is not drawn.
		camera.setPerspective(width, height, 1f, 1000f);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		camera.tick();
		shader.use();
		shader.clearView();
		// The identity matrix is the root transform, so the scene's own transforms apply
		// unchanged.
		scene.draw(identityMatrix, shader, camera, LIGHT_VECTOR);
	}
}
