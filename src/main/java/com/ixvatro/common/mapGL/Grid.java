/*
 * Holds a rectangular vertex mesh in direct native-order buffers and draws it with OpenGL ES 1.x.
 * The constructor allocates position, texture and colour buffers and fills the triangle index list
 * once; set then writes single vertices with absolute puts. draw reads either these client buffers
 * or, once createBufferObjects has copied them to GL 1.1 buffer objects, those objects. Only
 * vertBufferIndex decides which path is taken, so releaseHardwareBuffers and
 * invalidateHardwareBuffers switch back to client memory by zeroing it. Buffer calls must run on
 * the thread that owns the GL context.
 */
package com.ixvatro.common.mapGL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A grid of vertsAcross by vertsDown vertices, each with a position, texture coordinates and an
 * optional colour, drawn as triangles. The vertices are either floats or 16.16 fixed point, and
 * can be moved into hardware (VBO) buffers on GL 1.1.
 */
public class Grid {

	/**
	 * Vertex counts per row and per column; a vertex's index is j * vertsAcross + i.
	 */
	private final int vertsAcross;
	private final int vertsDown;
	private final boolean useFixedPoint;
	/**
	 * Six indices per quad, fixed at construction.
	 */
	private final int indexCount;

	private final FloatBuffer floatVertexBuffer;
	private final FloatBuffer floatTexCoordBuffer;
	private final FloatBuffer colorBuffer;
	private final IntBuffer fixedVertexBuffer;
	private final IntBuffer fixedTexCoordBuffer;
	private final CharBuffer indexBuffer;

	/**
	 * GL buffer names, 0 while the grid draws from client memory.
	 */
	private int vertBufferIndex;
	private int textureCoordBufferIndex;
	private int colorBufferIndex;
	private int indexBufferIndex;

	public Grid(int vertsAcross, int vertsDown, boolean useFixedPoint) {
		// Indices are 16-bit chars drawn as GL_UNSIGNED_SHORT, so the largest index, product minus
		// 1, must fit in 65535.
		if (vertsAcross < 2 || vertsDown < 2 || vertsAcross * vertsDown >= 65536) {
			throw new IllegalArgumentException("vertsAcross and vertsDown must be 2 or more and their product below 65536");
		}
		this.vertsAcross = vertsAcross;
		this.vertsDown = vertsDown;
		this.useFixedPoint = useFixedPoint;
		int size = vertsAcross * vertsDown;

		if (useFixedPoint) {
			// Three coordinates per vertex at four bytes each; 16.16 ints and floats are the same
			// size, so byte counts match in both modes.
			fixedVertexBuffer = ByteBuffer.allocateDirect(size * 3 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
			fixedTexCoordBuffer = ByteBuffer.allocateDirect(size * 2 * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
			floatVertexBuffer = null;
			floatTexCoordBuffer = null;
		} else {
			floatVertexBuffer = ByteBuffer.allocateDirect(size * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			floatTexCoordBuffer = ByteBuffer.allocateDirect(size * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			fixedVertexBuffer = null;
			fixedTexCoordBuffer = null;
		}
		// Colours are always four floats (RGBA) per vertex, in fixed-point mode too, which is why
		// glColorPointer always uses GL_FLOAT.
		colorBuffer = ByteBuffer.allocateDirect(size * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Two triangles per quad: (a, b, c) and (b, c, d) with a b on one row and c d below.
		int quadsAcross = vertsAcross - 1;
		int quadsDown = vertsDown - 1;
		// For example a 2 by 2 grid has one quad and six indices; a 3 by 3 grid has four quads and
		// 24.
		indexCount = quadsAcross * quadsDown * 6;
		indexBuffer = ByteBuffer.allocateDirect(indexCount * 2).order(ByteOrder.nativeOrder()).asCharBuffer();
		int i = 0;
		for (int y = 0; y < quadsDown; y++) {
			for (int x = 0; x < quadsAcross; x++) {
				// With vertsAcross 3 and the quad at x 1, y 0 this gives a 1, b 2, c 4, d 5.
				char a = (char) (y * vertsAcross + x);
				char b = (char) (y * vertsAcross + x + 1);
				char c = (char) ((y + 1) * vertsAcross + x);
				char d = (char) ((y + 1) * vertsAcross + x + 1);
				// Absolute puts leave the buffer position at 0, so GL and glBufferData read the
				// whole buffer from its start.
				indexBuffer.put(i++, a);
				indexBuffer.put(i++, b);
				indexBuffer.put(i++, c);
				indexBuffer.put(i++, b);
				indexBuffer.put(i++, c);
				indexBuffer.put(i++, d);
			}
		}
	}

	/**
	 * Sets the vertex (i across, j down) to position x, y, z and texture coordinates u, v; a null
	 * colour leaves it white.
	 */
	public void set(int i, int j, float x, float y, float z, float u, float v, float[] color) {
		if (i < 0 || i >= vertsAcross || j < 0 || j >= vertsDown) {
			throw new IllegalArgumentException("vertex " + i + "," + j + " is outside the grid");
		}
		// Row-major index; for vertsAcross 2, vertex (1, 1) is index 3, its position at floats 9
		// to 11.
		int index = j * vertsAcross + i;
		if (useFixedPoint) {
			fixedVertexBuffer.put(index * 3, toFixed(x));
			fixedVertexBuffer.put(index * 3 + 1, toFixed(y));
			fixedVertexBuffer.put(index * 3 + 2, toFixed(z));
			fixedTexCoordBuffer.put(index * 2, toFixed(u));
			fixedTexCoordBuffer.put(index * 2 + 1, toFixed(v));
		} else {
			floatVertexBuffer.put(index * 3, x);
			floatVertexBuffer.put(index * 3 + 1, y);
			floatVertexBuffer.put(index * 3 + 2, z);
			floatTexCoordBuffer.put(index * 2, u);
			floatTexCoordBuffer.put(index * 2 + 1, v);
		}
		for (int k = 0; k < 4; k++) {
			// A non-null colour needs at least four elements, read as RGBA.
			colorBuffer.put(index * 4 + k, color == null ? 1.0f : color[k]);
		}
	}

	private static int toFixed(float f) {
		// 16.16 fixed point: 1.5 becomes 98304; fractions beyond 1/65536 are cut toward zero, and
		// values outside about ±32768 saturate at the int limits.
		return (int) (f * 65536.0f);
	}

	private int coordType() {
		return useFixedPoint ? GL10.GL_FIXED : GL10.GL_FLOAT;
	}

	/** Draws from client memory, or from the hardware buffers once they exist. */
	void draw(GL10 gl, boolean useTexture, boolean useColor) {
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		if (useTexture) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if (useColor) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		}
		// Offsets of 0 here are byte offsets into the bound buffer objects, not memory pointers.
		if (vertBufferIndex != 0 && gl instanceof GL11) {
			GL11 gl11 = (GL11) gl;
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertBufferIndex);
			gl11.glVertexPointer(3, coordType(), 0, 0);
			if (useTexture) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureCoordBufferIndex);
				gl11.glTexCoordPointer(2, coordType(), 0, 0);
			}
			if (useColor) {
				gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferIndex);
				gl11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);
			}
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferIndex);
			gl11.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, 0);
			// Unbinding keeps later client-memory draws from having their pointers read as offsets
			// into these buffers.
			gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			gl.glVertexPointer(3, coordType(), 0, useFixedPoint ? fixedVertexBuffer : floatVertexBuffer);
			if (useTexture) {
				gl.glTexCoordPointer(2, coordType(), 0, useFixedPoint ? fixedTexCoordBuffer : floatTexCoordBuffer);
			}
			if (useColor) {
				gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
			}
			gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		}
		// All three arrays are disabled whichever were enabled, so the next draw starts with them
		// off.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	}

	boolean usingHardwareBuffers() {
		return vertBufferIndex != 0;
	}

	/** Copies the grid into hardware buffers (GL 1.1 only). */
	void createBufferObjects(GL10 gl) {
		// Returns without change once buffers exist, so repeated calls create no extra buffers,
		// and without GL 1.1 the grid stays on client memory.
		if (vertBufferIndex != 0 || !(gl instanceof GL11)) {
			return;
		}
		GL11 gl11 = (GL11) gl;
		int[] buffers = new int[4];
		// The four names are kept in a fixed order: positions, texture coordinates, colours,
		// indices.
		gl11.glGenBuffers(4, buffers, 0);
		vertBufferIndex = buffers[0];
		textureCoordBufferIndex = buffers[1];
		colorBufferIndex = buffers[2];
		indexBufferIndex = buffers[3];

		int size = vertsAcross * vertsDown;
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertBufferIndex);
		// Byte sizes match the allocations in the constructor; later calls to set change only the
		// client copy, not these buffers.
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size * 3 * 4, useFixedPoint ? fixedVertexBuffer : floatVertexBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, textureCoordBufferIndex);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size * 2 * 4, useFixedPoint ? fixedTexCoordBuffer : floatTexCoordBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, colorBufferIndex);
		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size * 4 * 4, colorBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferIndex);
		gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, indexCount * 2, indexBuffer, GL11.GL_STATIC_DRAW);
		gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/** Frees the hardware buffers; call on the GL thread. */
	void releaseHardwareBuffers(GL10 gl) {
		if (vertBufferIndex != 0 && gl instanceof GL11) {
			((GL11) gl).glDeleteBuffers(4, new int[] { vertBufferIndex, textureCoordBufferIndex, colorBufferIndex, indexBufferIndex }, 0);
		}
		// Zeroed even without GL 1.1, so draw falls back to client memory; the other names stay
		// but are only read when this one is non-zero.
		vertBufferIndex = 0;
	}

	/** Forgets the hardware buffers, e.g. after the GL context was lost with them. */
	void invalidateHardwareBuffers() {
		// No GL call is made here, so no buffer name is deleted.
		vertBufferIndex = 0;
	}
}
