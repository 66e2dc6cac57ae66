/*
 * Wraps one OpenGL ES 2.0 program. compile builds it from vertex and fragment source, fixing the
 * attribute locations before linking and looking up the four uniform locations after. The setters
 * then load values into those uniforms. Uniform calls act on whatever program is current, so use()
 * has to run before the setters each time this program should receive values.
 */
package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.util.Log;

/**
 * The OpenGL ES 2.0 program meshes are drawn with. Its attributes are bound to the locations Mesh
 * uses: 3 a_Position, 4 a_Normal, 5 a_TexCoord; its uniforms are u_MVPMatrix, u_Color,
 * u_LightVector (in model space) and u_UseLight.
 */
public class Shader {

	/**
	 * GL name of the linked program; 0 until compile runs.
	 */
	private int program;
	/**
	 * Uniform locations stay -1 until compile and become -1 again for a name the linked program
	 * lacks; GL ignores uniform calls at location -1.
	 */
	private int mvpMatrixHandle = -1;
	private int colorHandle = -1;
	private int lightVectorHandle = -1;
	private int useLightHandle = -1;

	public Shader() {
	}

	public static void setViewPort(int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	/** Compiles and links the program; call on the GL thread. */
	public void compile(String vertexShaderCode, String fragmentShaderCode) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// Bindings only take effect at the next link, so they must come before glLinkProgram to
		// match the locations Mesh feeds (3, 4, 5).
		GLES20.glBindAttribLocation(program, 3, "a_Position");
		GLES20.glBindAttribLocation(program, 4, "a_Normal");
		GLES20.glBindAttribLocation(program, 5, "a_TexCoord");
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// A failed link is only logged; compile carries on and the uniform lookups below then
		// yield -1.
		if (status[0] == 0) {
			Log.e("Shader", "Linking failed: " + GLES20.glGetProgramInfoLog(program));
		}
		mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
		colorHandle = GLES20.glGetUniformLocation(program, "u_Color");
		lightVectorHandle = GLES20.glGetUniformLocation(program, "u_LightVector");
		useLightHandle = GLES20.glGetUniformLocation(program, "u_UseLight");
	}

	private static int loadShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		// A compile failure is only logged and the shader name is still returned, so the error
		// surfaces again when the program is linked.
		if (status[0] == 0) {
			Log.e("Shader", "Compiling failed: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	public void use() {
		GLES20.glUseProgram(program);
	}

	public void clearView() {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	public void setMVPMatrix(float[] mvpMatrix) {
		GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
	}

	public void setLight(float[] lightVector) {
		GLES20.glUniform3fv(lightVectorHandle, 1, lightVector, 0);
	}

	public void setRGB(float[] rgb) {
		GLES20.glUniform3fv(colorHandle, 1, rgb, 0);
	}

	/**
	 * The flag is passed as an int, 1 for on and 0 for off.
	 */
	public void enableLight(boolean enable) {
		GLES20.glUniform1i(useLightHandle, enable ? 1 : 0);
	}
}
