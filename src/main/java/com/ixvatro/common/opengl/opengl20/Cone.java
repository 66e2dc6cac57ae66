package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

public class Cone extends Mesh {

	/**
	 * Create a new cone
	 * 
	 * @param r1		the radius of the base
	 * @param r2		the radius of the top		
	 * @param height	the height of the cone
	 * @param slices	the number of slices
	 */
	public Cone(float r1, float r2, float height, int slices) {
		
		// Now calculation the number of vertices and triangles
		int numVertices = 1 + slices + slices * 4 + (1 + slices);
		// Each slice gives one top-disc triangle, two side triangles and one bottom-disc triangle.
		// For example, 8 slices give 32 faces and 96 indices.
		int numFaces = 1 * slices * 2 + 1 * slices + 1 * slices;
		
		// Positions only, 3 floats per vertex. Normals are computed and interleaved later.
		float[] vertices = new float[numVertices * 3];
		int vind = 0;
		
		float deltaThetaDeg = 360.0f / slices;
		float deltaThetaRad = (float) (Math.PI * deltaThetaDeg / 180);
		
		// First the center of the top disc
		vertices[vind] = 0.0f;
		vind +=1;
		vertices[vind] = 0.0f;
		vind +=1;
		vertices[vind] = -height/2;
		vind +=1;
		
		// The vertices of the top disc
		for(int i = 0; i < slices; i++) {
			float theta = i * deltaThetaRad;
			vertices[vind] = (float) (r2 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r2 * Math.sin(theta));
			vind +=1;
			vertices[vind] = -height/2;
			vind +=1;
		}
		
		// Next the vertices on the surface
		for(int i = 0; i < slices; i++) {
			float theta = i * deltaThetaRad;
			vertices[vind] = (float) (r2 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r2 * Math.sin(theta));
			vind +=1;
			vertices[vind] = -height/2;
			vind +=1;

			vertices[vind] = (float) (r1 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r1 * Math.sin(theta));
			vind +=1;
			vertices[vind] = height/2;
			vind +=1;
			
			theta = (i+1) * deltaThetaRad;
			vertices[vind] = (float) (r2 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r2 * Math.sin(theta));
			vind +=1;
			vertices[vind] = -height/2;
			vind +=1;

			
			vertices[vind] = (float) (r1 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r1 * Math.sin(theta));
			vind +=1;
			vertices[vind] = height/2;
			vind +=1;
		}
		
		// Last the vertices of the bottom disc
		for(int i = 0; i < slices; i++) {
			float theta = i * deltaThetaRad;
			vertices[vind] = (float) (r1 * Math.cos(theta));
			vind +=1;
			vertices[vind] = (float) (r1 * Math.sin(theta));
			vind +=1;
			vertices[vind] = height/2;
			vind +=1;
		}

		// The center of the bottom disc
		vertices[vind] = 0.0f;
		vind +=1;
		vertices[vind] = 0.0f;
		vind +=1;
		vertices[vind] = height/2;
		vind +=1;
		
		short[] indices = new short[numFaces * 3];
		int tind = 0;

		// The top disc
		for(int i = 0; i < slices-1; i++) {
			indices[tind] = 0;
			tind +=1;
			indices[tind] = (short) (i+2);
			tind +=1;
			indices[tind] = (short) (i+1);
			tind +=1;
		}
		// The last face is special (consider i+2 to be i+2-slices)
		indices[tind] = 0;
		tind +=1;
		indices[tind] = 1;
		tind +=1;
		indices[tind] = (short) (slices);
		tind +=1;
		
		
		// The surface
		for(int i = 0; i < slices; i++) {
			// The side vertices of slice i start after the top centre and the slices top-rim
			// vertices.
			int index = slices+1 + i*4;
			indices[tind] = (short) (index);
			tind +=1;
			indices[tind] = (short) (index+2);
			tind +=1;
			indices[tind] = (short) (index+1);
			tind +=1;

			indices[tind] = (short) (index+2);
			tind +=1;
			indices[tind] = (short) (index+3);
			tind +=1;
			indices[tind] = (short) (index+1);
			tind +=1;
		}

		
		// The bottom disc
		int lastvertind = numVertices - slices  - 1;
		for(int i = 0; i < slices -1; i++) {
			indices[tind] = (short) (numVertices - 1);
			tind +=1;
			indices[tind] = (short) (lastvertind+i);
			tind +=1;
			indices[tind] = (short) ((lastvertind+i+1) % numVertices);
			tind +=1;
		}
		indices[tind] = (short) (numVertices - 1);
		tind +=1;
		indices[tind] = (short) (numVertices - 2);
		tind +=1;
		indices[tind] = (short) (lastvertind);
		tind +=1;
		
		// calculateNormals takes the triangle winding from the indices, so changing the winding
		// order flips the normals.
		float[] normals = calculateNormals(vertices, indices);
		float[] vandn = mergeVerticesAndNormals(vertices, normals);
		
		
		 init(vandn, indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
