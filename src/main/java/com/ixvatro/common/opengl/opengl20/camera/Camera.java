package com.ixvatro.common.opengl.opengl20.camera;

import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.Shader;

/**
 * A perspective camera at getPosition() looking at getLookAt() with y up. After changing either
 * array call updateMatrices().
 */
public class Camera {

	/**
	 * Default view: 2 up and 5 back from the origin, looking at the origin.
	 */
	private final float[] position = { 0f, 2f, 5f };
	private final float[] lookAt = { 0f, 0f, 0f };
	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] viewProjectionMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];

	public Camera() {
		// Identity projection until setPerspective is called, so the matrices are usable before
		// the viewport size is known.
		Matrix.setIdentityM(projectionMatrix, 0);
		updateMatrices();
	}

	/**
	 * Returns the live array; edits apply only after updateMatrices().
	 */
	public float[] getPosition() {
		return position;
	}

	public float[] getLookAt() {
		return lookAt;
	}

	/** Sets a 45 degree perspective for a viewport of the given size. */
	public void setPerspective(int width, int height, float near, float far) {
		// The cast keeps the fraction: 1280 / 720 gives 1.78, not 1.
		float ratio = (float) width / height;
		// Half of the 45 degree vertical field: near 1 gives top = tan(22.5°) ≈ 0.414; left and
		// right are scaled by the aspect ratio.
		float top = (float) (near * Math.tan(Math.toRadians(45 / 2.0)));
		Matrix.frustumM(projectionMatrix, 0, -top * ratio, top * ratio, -top, top, near, far);
		updateMatrices();
	}

	public void updateMatrices() {
		Matrix.setLookAtM(viewMatrix, 0, position[0], position[1], position[2], lookAt[0], lookAt[1], lookAt[2], 0f, 1f, 0f);
		Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
	}

	/** Hands the model-view-projection matrix of a mesh to the shader. */
	public void use(Shader shader, float[] modelMatrix) {
		// viewProjection × model, so the model transform is applied to the vertices first.
		Matrix.multiplyMM(mvpMatrix, 0, viewProjectionMatrix, 0, modelMatrix, 0);
		shader.setMVPMatrix(mvpMatrix);
	}

	/** Called once per frame; a still camera does nothing. */
	public void tick() {
	}
}
