package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * Flat disc in the XZ plane at y = 0, facing +Y, drawn as one triangle fan around the centre
 * vertex.
 */
public class Circle extends Mesh {

	/**
	 * Creates a new Circle
	 * 
	 * @param r		the radius
	 * @param n		the number of segments used to approximate the circle
	 * @param	p	a percentage of 1 to draw a partial circle arc
	 */
	public Circle(float r, int n, float p) {
		float[] vertices = createVertices(r, n, p);
		short[] indices = createIndices(n);
		init(vertices, indices, GLES20.GL_TRIANGLE_FAN, true, false, -1);
	}
	
	/**
	 * Creates the index array used by glDrawElements to 
	 * draw a triangle fan to approximate a circle
	 * 
	 * @param n		the number of segments 
	 * @return		an array of indices
	 */
	protected short[] createIndices(int n) {
		short[] indices = new short[n+2];
		indices[0] = 0;
		for(short i = 1; i < indices.length; i++) {
			// Rim indices run backwards (n+1 down to 1), which sets the winding order of the fan;
			// reversing them flips which side is front-facing.
			indices[i] = (short) (indices.length - i);
		}
		return indices;
	}
	
	/**
	 * Creates the interleaved vertex and normals array
	 * 
	 * @param	r	the radius
	 * @param 	n	the number of segments
	 * @param	p	a percentage of 1 to draw a partial circle arc
	 * @return		the interleaved vertex and normal array
	 */
	protected float[] createVertices(float r, int n, float p) {
		// One centre vertex plus n+1 rim vertices, 6 floats each (position then normal). The last
		// rim vertex repeats the first when p is 1, so the fan closes.
		float[] vertices = new float[(n+2)*6];
		// center position
		vertices[0] = 0;
		vertices[1] = 0;
		vertices[2] = 0;
		// normal for center position
		vertices[3] = 0;
		vertices[4] = 1;
		vertices[5] = 0;
		for(int i = 0; i <= n; i++) {
			int n1 = i * 6 + 6;
			// With p = 0.5 and n = 4, theta steps by pi/4 and the arc stops at pi, giving a half
			// disc.
			float theta = (float) (2 * p * Math.PI * i / n);
			float x = (float) (r * Math.cos(theta));
			float z = (float) (r * Math.sin(theta));
			vertices[n1+0] = x;
			vertices[n1+1] = 0;
			vertices[n1+2] = z;
			vertices[n1+3] = 0;
			vertices[n1+4] = 1;
			vertices[n1+5] = 0;
		}
		return vertices;
	}
}
