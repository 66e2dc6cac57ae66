package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * Lower half of a circle, scaled to radius 0.75 and extruded between two z planes. It is drawn as
 * a strip that alternates between the two planes.
 */
public class Halfpipe extends Mesh {

	/**
	 * Creates a new half pipe with the given number of segments to be used
	 * to draw the half pipe. 
	 * 
	 * @param n		the number of segments
	 */
	public Halfpipe(int n) {
		float[] vertices = createVertices(n);
		short[] indices = createIndices(n);
		init(vertices, indices, GLES20.GL_TRIANGLE_STRIP, true, false, -1);
	}
	
	/**
	 * Creates the index array used by glDrawElements to 
	 * draw a triangle strip.
	 * 
	 * @param n		the number of segments 
	 * @return		an array of indices
	 */
	protected short[] createIndices(int n) {
		// Vertices are already stored in strip order (pairs of front and back vertices), so the
		// indices are simply 0 to 2n+1.
		short[] indices = new short[(n+1)*2];
		for(short i = 0; i < (n+1)*2; i++) {
			indices[i] = i;
		}
		return indices;
	}
	
	/**
	 * Creates the interleaved vertex and normals array
	 * 
	 * @param n		the number of segments
	 * @return		the interleaved vertex and normal array
	 */
	protected float[] createVertices(int n) {
		// x steps from -1 to 1 in n steps. For example, n = 4 gives -1, -0.5, 0, 0.5, 1.
		float deltax = 2.0f/n;
		float[] vertices = new float[(n+1)*6*2];
		for(int i = 0; i < n+1; i++) {
			int n1 = i*12;
			int n2 = i*12 + 6;
			
			// The x coordinate
			float x = -1.0f + i*deltax;
			// The y coordinate is given by the circle equation
			float y = -(float) Math.sqrt(1.0 - x * x);
			
			// The position of a vertex on the top surface of the half pipe
			vertices[n1+0] = 0.75f * x;
			vertices[n1+1] = 0.75f * y;
			vertices[n1+2] = 0.97499996f;
			// The "flat" normal of the vertex
			vertices[n1+3] = x;
			vertices[n1+4] = y;
			vertices[n1+5] = 0;
			// The position of a vertex on the bottom surface of the half pipe
			vertices[n2+0] = 0.75f * x;
			vertices[n2+1] = 0.75f * y;
			vertices[n2+2] = 0.82500005f;
			// The "flat" normal of the vertex
			vertices[n2+3] = x;
			vertices[n2+4] = y;
			vertices[n2+5] = 0;

		}
		return vertices;
	}
}
