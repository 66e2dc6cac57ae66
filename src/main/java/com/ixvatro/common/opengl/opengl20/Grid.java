package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * Unit square centred on the origin in the XZ plane. It is drawn as independent line segments and
 * has no normals.
 */
public class Grid extends Mesh {

	/**
	 * Create a new 1x1 grid of n by m squares.
	 * n and m squares in x and z-direction respectively
	 * 
	 * @param n		the number of squares in x-direction
	 * @param m		the number of squares in z-direction
	 */
	public Grid(int n, int m) {
		float[] vertices = createGridVertices(n, m);
		short[] indices = createGridIndices(n, m);
		init(vertices, indices, GLES20.GL_LINES, false, false, -1);
	}
	
	/**
	 * Create the indices to draw the grid as lines using GLES20.GL_LINES
	 * 
	 * @param n		the number of squares in x-direction
	 * @param m		the number of squares in z-direction
	 * @return		the indices
	 */
	protected short[] createGridIndices(int n, int m) {
		// The grid has n+1 lines along z and m+1 lines along x, with 2 endpoints each. The
		// endpoints are already stored in segment order, so the indices are just 0 to num-1.
		int num = (n + m + 2) * 2;
		short[] indices = new short[num];
		for(int i = 0; i < indices.length; i++)
			indices[i] = (short) i;
		return indices;
	}
	
	/**
	 * Creates the vertices of the grid. No normal attributes are used.
	 * 
	 * @param n		the number of squares in x-direction
	 * @param m		the number of squares in z-direction
	 * @return		the vertices
	 */
	protected float[] createGridVertices(int n, int m) {
		// There are (n+1)*2 + (m+1)*2 endpoints with 3 floats each. n and m must be positive,
		// because the spacing below divides by them.
		float vertices[] = new float[((n * 2) + m * 2 + 4) * 3];
		for(int i = 0; i<=n; i++) {
			float x = (-0.5f + ((1.0f/n)*i));
			vertices[i*6 + 0] = x;
			vertices[i*6 + 1] = 0;
			vertices[i*6 + 2] = -0.5f;
			vertices[i*6 + 3] = x;
			vertices[i*6 + 4] = 0;
			vertices[i*6 + 5] = 0.5f;
		}
		// The lines of constant z are stored after the (2n+2) endpoints of the constant-x lines.
		int n1 = (n*2 + 2) * 3;
		for(int i = 0; i<=m; i++) {
			float z = (-0.5f + ((1.0f/m)*i));
			vertices[i*6 + n1 + 0] = -0.5f;
			vertices[i*6 + n1 + 1] = 0;
			vertices[i*6 + n1 + 2] = z;
			vertices[i*6 + n1 + 3] = 0.5f;
			vertices[i*6 + n1 + 4] = 0;
			vertices[i*6 + n1 + 5] = z;
		}
		return vertices;
	}
}
