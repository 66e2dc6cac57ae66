/*
 * Stores triangle geometry in direct native-order buffers and draws it with glDrawElements.
 * setMesh must run before draw places anything; until then draw returns at once. When normals are
 * requested, setMesh derives them from the triangles through calculateNormals and draw enables the
 * normal array for them. Drawing uses whatever colour and lighting state the caller has set.
 */
package com.ixvatro.common.opengl.opengl10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A triangle mesh for OpenGL ES 1.x, drawn from client-side vertex arrays in the current colour.
 */
public class Mesh {

	private FloatBuffer vertexBuffer;
	private FloatBuffer normalBuffer;
	private ShortBuffer indexBuffer;
	/**
	 * Number of indices passed to glDrawElements, three per triangle.
	 */
	private int numIndices;

	/**
	 * Sets the geometry: x, y, z per vertex and three indices per triangle. With normals, each
	 * vertex gets the normalised sum of the normals of the triangles it belongs to, so lighting
	 * works.
	 */
	public void setMesh(float[] vertices, short[] indices, boolean useNormals) {
		vertexBuffer = toBuffer(vertices);
		// GL reads these arrays from native memory, so the buffers are direct and in the
		// platform's byte order.
		ByteBuffer ib = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder());
		indexBuffer = ib.asShortBuffer();
		indexBuffer.put(indices);
		// Rewinding after the bulk put lets GL read from the first index.
		indexBuffer.position(0);
		numIndices = indices.length;
		normalBuffer = useNormals ? toBuffer(calculateNormals(vertices, indices)) : null;
	}

	/**
	 * The cross product u × v is left unnormalised, so larger triangles weigh more in a vertex's
	 * sum; its direction follows the winding, pointing toward a viewer who sees a, b, c
	 * counter-clockwise.
	 */
	static float[] calculateNormals(float[] vertices, short[] indices) {
		float[] normals = new float[vertices.length];
		// Trailing indices that do not make a full triangle are ignored.
		for (int i = 0; i + 2 < indices.length; i += 3) {
			int a = indices[i] * 3;
			int b = indices[i + 1] * 3;
			int c = indices[i + 2] * 3;
			float ux = vertices[b] - vertices[a];
			float uy = vertices[b + 1] - vertices[a + 1];
			float uz = vertices[b + 2] - vertices[a + 2];
			float vx = vertices[c] - vertices[a];
			float vy = vertices[c + 1] - vertices[a + 1];
			float vz = vertices[c + 2] - vertices[a + 2];
			float nx = uy * vz - uz * vy;
			float ny = uz * vx - ux * vz;
			float nz = ux * vy - uy * vx;
			for (int v : new int[] { a, b, c }) {
				normals[v] += nx;
				normals[v + 1] += ny;
				normals[v + 2] += nz;
			}
		}
		for (int v = 0; v + 2 < normals.length; v += 3) {
			float len = (float) Math.sqrt(normals[v] * normals[v] + normals[v + 1] * normals[v + 1] + normals[v + 2] * normals[v + 2]);
			// Vertices in no triangle keep a zero normal, avoiding a division by zero.
			if (len > 0) {
				normals[v] /= len;
				normals[v + 1] /= len;
				normals[v + 2] /= len;
			}
		}
		return normals;
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values);
		fb.position(0);
		return fb;
	}

	public void draw(GL10 gl) {
		if (vertexBuffer == null) {
			return;
		}
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		if (normalBuffer != null) {
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, numIndices, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		// The normal array is disabled even when it was not enabled, so it never stays on after a
		// draw.
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
