package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh {
	
	/**
	 * Calculate the (flat) normal of every vertex. Take extra care on the 
	 * index array.
	 * 
	 * @param vertices		the vertex array
	 * @param indices		the index array
	 * @return				the flat normal for every vertex
	 */
	public static float[] calculateNormals(float[] vertices, short[] indices) {
		// Each face overwrites the normals of all three of its vertices, so a vertex shared by
		// several faces keeps the normal of the last face listed. Indices must come in groups of
		// three and refer to positions stored 3 floats apart.
		final float[] normals = new float[vertices.length];
		float[] u = new float[3];
		float[] v = new float[3];
		
		for(int i = 0; i < indices.length; i += 3) {
			final int i1 = indices[i] * 3;
			final int i2 = indices[i+1] * 3;
			final int i3 = indices[i+2] * 3;

			u[0] = vertices[i2] - vertices[i1]; 
			u[1] = vertices[i2+1] - vertices[i1+1];
			u[2] = vertices[i2+2] - vertices[i1+2];
			v[0] = vertices[i3] - vertices[i2]; 
			v[1] = vertices[i3+1] - vertices[i2+1];
			v[2] = vertices[i3+2] - vertices[i2+2];

			// This is the cross product (v2 - v1) x (v3 - v2). Counter-clockwise winding gives the
			// right-hand normal. A degenerate triangle gives length 0 and a NaN normal.
			normals[i1] = u[1] * v[2] - u[2] * v[1];
			normals[i1 + 1] = u[2] * v[0] - u[0] * v[2];
			normals[i1 + 2] = u[0] * v[1] - u[1] * v[0];
			
			float len = (float) Math.sqrt(normals[i1] * normals[i1] + normals[i1+1] * normals[i1+1] + normals[i1+2] * normals[i1+2]);
			normals[i1] /= len;
			normals[i1+1] /= len;
			normals[i1+2] /= len;

			normals[i2] = normals[i1];
			normals[i2 + 1] = normals[i1 + 1];
			normals[i2 + 2] = normals[i1 + 2];

			normals[i3] = normals[i1];
			normals[i3 + 1] = normals[i1 + 1];
			normals[i3 + 2] = normals[i1 + 2];
			
			// This logs once per face, so the log output grows with the size of the mesh.
			Log.v("Mesh", "Normal for face with indices (" + indices[i] +","+indices[i+1]+","+indices[i+2]+") is ("+normals[i1]+","+normals[i1+1]+","+normals[i1+2]+")");
		}
		
		return normals;
	}

	/**
	 * Uploads the given buffer data into the GL buffer object with the given id.
	 * 
	 * @param target		the buffer target
	 * @param buf			the data to upload
	 * @param size			the size of the data in bytes
	 * @param bufferId		the id of the GL buffer object
	 */
	protected static void createBuffer(int target, Buffer buf, int size, int bufferId) {
		GLES20.glBindBuffer(target, bufferId);
		GLES20.glBufferData(target, size, buf, GLES20.GL_STATIC_DRAW);
		// Unbinding afterwards leaves no buffer bound for code that runs later.
		GLES20.glBindBuffer(target, 0);
	}

	protected static void createIndexBuffer(int target, short[] indices, int bufferId) {
		int size = 2 * indices.length;
		// A direct buffer in native byte order is used so that GL can read the data as is. Size is
		// in bytes, at 2 bytes per short.
		ShortBuffer indicesBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).asShortBuffer();

		indicesBuffer.put(indices);
		// The position is rewound so the upload starts at the first element instead of the end.
		indicesBuffer.position(0);

		createBuffer(target, indicesBuffer, size, bufferId);
	}
	
	protected static void createVertexBuffer(int target, float[] vertices, int bufferId) {
		int size = 4 * vertices.length;
		FloatBuffer mVertexBuffer = ByteBuffer.allocateDirect(4 * vertices.length).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		createBuffer(target, mVertexBuffer, size, bufferId);
	}
	
	/**
	 * Expects both arrays to hold 3 floats per vertex. The output interleaves them as
	 * x,y,z,nx,ny,nz, matching a stride of 24 bytes with normals on.
	 */
	protected static float[] mergeVerticesAndNormals(float[] vertices, float[] normals) {

		float[] vandn = new float[vertices.length * 2];

		for (int i = 0; i < vertices.length / 3; i++) {
			vandn[0 + i * 6] = vertices[0 + i * 3];
			vandn[1 + i * 6] = vertices[1 + i * 3];
			vandn[2 + i * 6] = vertices[2 + i * 3];
			vandn[3 + i * 6] = normals[0 + i * 3];
			vandn[4 + i * 6] = normals[1 + i * 3];
			vandn[5 + i * 6] = normals[2 + i * 3];
		}

		return vandn;
	}

	
	/*
	 * MESH ****************************************************************************************
	 */

	private int vertexBufferId;
	private int type;
	private int numComponents;
	private int numIndices;
	private int indexBufferId;
	private int stride;
	private boolean useNormals;
	private boolean useTexCoords;
	private boolean useLight = true;
	private float[] color = new float[] {1,1,1};
	
	// Define the model matrix
	private final float[] modelMatrix = new float[16];
	// The position, rotation and scale of this mesh
	private float x = 0, y = 0, z = 0;
	private float rx = 0, ry = 0, rz = 0;
	private float sx = 1, sy = 1, sz = 1;
	// The vector to the light source
	private final float[] transformedLightVector = new float[3];

	/**
	 * Creates a new uninitialized mesh. Use {@link Mesh#init(float[], short[], int, boolean, boolean, int)}
	 *  before using this mesh for rendering.
	 */
	public Mesh() {
		
	}
	
	/**
	 * Create a new mesh. 
	 * 
	 * @param vertices		the vertex attributes of the mesh. The stride determines the layout of the vertices
	 * @param indices		the indices used for drawing the mesh
	 * @param type			the type of mesh rendered: gl.GL_TRIANGLES, gl.GL_TRIANGLE_STRIP
	 * @param useNormals	if the vertices have a normal
	 * @param useTexCoords	if the vertices have a texture coordinate
	 * @param stride		the number of bytes between consecutive vertices. If stride <= 0, tightly packed floats
	 * 						are assumed
	 */
	public Mesh(float[] vertices, short[] indices, int type, boolean useNormals, boolean useTexCoords, int stride) {
		init(vertices, indices, type, useNormals, useTexCoords, stride);
	}
	
	/**
	 * Call this method to release all resources allocated by this mesh 
	 */
	void deleteBuffers() {
		// Deleting buffer 0 is ignored by GL. Resetting the ids makes draw skip this mesh
		// afterwards.
		final int[] c = new int[] {vertexBufferId, indexBufferId};
		GLES20.glDeleteBuffers(2,c, 0);
		vertexBufferId = 0;
		indexBufferId = 0;
	}
	
	/**
	 * Draws the mesh. First the modelMatrix of this mesh is prepared applying the
	 * current transformation (x, y, z, ...) and the parent model matrix.
	 * 
	 * @param parentModelMatrix		the model matrix of the parent. The identity matrix by default,
	 * @param shader				the shader to be used for drawing
	 * @param camera				the current camera
	 * @param lightVector			the vector to the light source
	 */
	public void draw(float[] parentModelMatrix, Shader shader, Camera camera, float[] lightVector) {
		// Don't draw uninitialized meshes
		if(vertexBufferId == 0)
			return;
		
		// Prepare the modelMatrix of this mesh
		prapareModelMatrix(parentModelMatrix);
		
		updateLightVector(camera, lightVector);
		shader.setLight(transformedLightVector);
		
		shader.setRGB(getColor());
		camera.use(shader, getModelMatrix());
		shader.enableLight(useLight);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
		// Attribute locations 3, 4 and 5 (position, normal, texture coordinate) are fixed here, so
		// the shader must bind its attributes to these locations.
		GLES20.glEnableVertexAttribArray(3);
		if (useNormals) 
			GLES20.glEnableVertexAttribArray(4);		
		if (useTexCoords) 
			GLES20.glEnableVertexAttribArray(5);
		int offset = 0;
		// Vertex attribute
		GLES20.glVertexAttribPointer(3, 3, GLES20.GL_FLOAT, false, stride, offset);
		// The normal starts 12 bytes after the position, and the texture coordinate starts after
		// the normal, if one is present.
		offset += 12;
		// Normal attribute
		if (useNormals) {
			GLES20.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, stride, offset);
			offset += 3*4;
		}
		// Texture coordinate attribute
		if (useTexCoords) 
			GLES20.glVertexAttribPointer(5, 2, GLES20.GL_FLOAT, false, stride, offset);
		// bind to indices
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,	indexBufferId);
		// Now draw
		GLES20.glDrawElements(type, numIndices, GLES20.GL_UNSIGNED_SHORT, 0);
		// unbind Array and Element
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,	0);
		// Disable everything
		GLES20.glDisableVertexAttribArray(3);
		// All three attributes are disabled even if unused, so no array stays enabled for the next
		// mesh.
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);
	}
	
	public float[] getColor() {
		return color;
	}
	
	public float[] getModelMatrix() {
		return modelMatrix;
	}
	
	/**
	 * Getters and setters for position, size, rotation axis and 
	 * color
	 */
	public float getRotationX() {
		return rx;
	}
	public float getRotationY() {
		return ry;
	}
	public float getRotationZ() {
		return rz;
	}
	public float getScaleX() {
		return sx;
	}
	public float getScaleY() {
		return sy;
	}
	public float getScaleZ() {
		return sz;
	}
	public float getX() {
		return x;
	}
	public float getY() {
		return y;
	}
	public float getZ() {
		return z;
	}
	/**
	 * Needs a current GL context on the calling thread. Every call generates new buffers and never
	 * frees any old ones.
	 */
	protected void init(float[] vertices, short[] indices, int type, boolean useNormals, boolean useTexCoords, int stride) {
		Matrix.setIdentityM(modelMatrix, 0);
		
		this.type = type;
		this.useNormals = useNormals;
		this.useTexCoords = useTexCoords;

		// Every mesh has a vertex component (3x4 bytes)
		this.numComponents = 3;	
		if(useNormals)
			this.numComponents +=3;
		if(useTexCoords)
			this.numComponents +=2;
		// Example: normals on and texture coordinates off gives 6 components, so the stride is 24
		// bytes.
		if(stride <= 0)
			this.stride = this.numComponents*4;
		else
			this.stride = stride;
		
		// Create the vertex buffer and an index buffer
		final int[] c = new int[2];
		GLES20.glGenBuffers(2, c, 0);
		vertexBufferId = c[0];
		indexBufferId = c[1];

		createVertexBuffer(GLES20.GL_ARRAY_BUFFER, vertices, vertexBufferId);
		createIndexBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices, indexBufferId);
		numIndices = indices.length;
	}
	
	public boolean isUseLight() {
		return useLight;
	}
	
	/**
	 * Prepare this transformed mesh applying the given parent model matrix on top of
	 * the transformation applied to this mesh.
	 * 
	 * @param parentModelMatrix		the parent model matrix. The identity matrix in case of a root mesh.
	 */
	protected void prapareModelMatrix(float[] parentModelMatrix) {
		// Start from the parent model matrix
		System.arraycopy(parentModelMatrix, 0, modelMatrix, 0, parentModelMatrix.length);
		// Apply transformations
		Matrix.translateM(modelMatrix, 0, x, y, z);				
		// Angles are in degrees, as android.opengl.Matrix.rotateM expects.
		Matrix.rotateM(modelMatrix, 0, rx, 1, 0, 0);
		Matrix.rotateM(modelMatrix, 0, ry, 0, 1, 0);
		Matrix.rotateM(modelMatrix, 0, rz, 0, 0, 1);
		Matrix.scaleM(modelMatrix, 0, sx, sy, sz);
	}
	
	public void setColor(float[]c) {
		// The array is stored by reference, so later changes the caller makes to it affect this
		// mesh's color.
		color = c;
	}
	
	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public void setPositionX(float x) {
		this.x = x;
	}
	
	public void setPositionY(float y) {
		this.y = y;
	}
	
	public void setPositionZ(float z) {
		this.z = z;
	}	
	
	public void setRotation(float rx, float ry, float rz) {
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
	}
	
	public void setRotationX(float rx) {
		this.rx = rx;
	}
	
	public void setRotationY(float ry) {
		this.ry = ry;
	}
	
	public void setRotationZ(float rz) {
		this.rz = rz;
	}		
	
	public void setScale(float sx, float sy, float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}
	
	public void setScaleX(float sx) {
		this.sx = sx;
	}
	
	public void setScaleY(float sy) {
		this.sy = sy;
	}
	
	public void setScaleZ(float sz) {
		this.sz = sz;
	}

	public void setUseLight(boolean useLight) {
		this.useLight = useLight;
	}
	
	public void setX(float x) {
		this.x = x;
	}
	
	public void setY(float y) {
		this.y = y;
	}
	
	public void setZ(float z) {
		this.z = z;
	}
	
	protected void updateLightVector(Camera c, float[] lv) {
		// Uses the rows of the upper 3x3 of the column-major matrix, which is the transpose
		// applied to lv. This takes lv into model space when the transform is a pure rotation. The
		// camera is not used.
		float[] m = getModelMatrix();
		transformedLightVector[0] = m[0] * lv[0] + m[1] * lv[1] + m[2] * lv[2];
		transformedLightVector[1] = m[4] * lv[0] + m[5] * lv[1] + m[6] * lv[2];
		transformedLightVector[2] = m[8] * lv[0] + m[9] * lv[1] + m[10] * lv[2];
	}
}
