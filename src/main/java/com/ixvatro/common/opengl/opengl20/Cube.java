package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

/**
 * Axis-aligned box centred on the origin. Each face has its own four vertices so it can carry its
 * own flat normal.
 */
public class Cube extends Mesh {
	
	/**
	 * Creates a new cube of the given width, height and depth.
	 * 
	 * @param 	w	the cube width
	 * @param 	h	the cube height
	 * @param 	d	the cube depth
	 */
	public Cube(float w, float h, float d) {
		
		float hw = w/2;
		float hh = h/2;
		float hd = d/2;
		// 24 vertices (4 per face), each position followed by its face normal
		float vertices[] = new float[] {
				hw, hh, hd, 			0, 1, 0,	// Position #0
				hw, hh, -hd, 			0, 1, 0,	// Position #1
				-hw, hh, -hd, 			0, 1, 0,	// Position #2
				-hw, hh, hd, 			0, 1, 0,	// Position #3
				hw, -hh, hd, 			0, -1, 0,	// Position #4
				hw, -hh, -hd, 			0, -1, 0,	// Position #5
				-hw, -hh, -hd, 			0, -1, 0,	// Position #6
				-hw, -hh, hd, 			0, -1, 0,	// Position #7
				hw, hh, hd, 			1, 0, 0,	// Position #8
				hw, -hh, hd, 			1, 0, 0,	// Position #9
				hw, -hh, -hd, 			1, 0, 0,	// Position #10
				hw, hh, -hd, 			1, 0, 0,	// Position #11
				-hw, hh, hd, 			-1, 0, 0,	// Position #12
				-hw, -hh, hd, 			-1, 0, 0,	// Position #13
				-hw, -hh, -hd, 			-1, 0, 0,	// Position #14
				-hw, hh, -hd, 			-1, 0, 0,	// Position #15
				hw, hh, hd, 			0,0,1,		// Position #16
				-hw, hh, hd, 			0,0,1,		// Position #17
				-hw, -hh, hd, 			0,0,1,		// Position #18
				hw, -hh, hd, 			0,0,1,		// Position #19
				hw, hh, -hd, 			0,0,-1,		// Position #20
				-hw, hh, -hd, 			0,0,-1,		// Position #21
				-hw, -hh, -hd, 			0,0,-1,		// Position #22
				hw, -hh, -hd, 			0,0,-1		// Position #23
		};
		// Six faces, two triangles each, three indices each: 36 indices in total.
		short[] indices = new short[6*6];
		// The top: Positions #0 - #3 
		indices[1] = 1;
		indices[2] = 2;
		indices[3] = 2;
		indices[4] = 3;
		// The bottom: Positions #4 - #7
		indices[6] = 6;
		indices[7] = 5;
		indices[8] = 4;
		indices[9] = 4;
		indices[10] = 7;
		indices[11] = 6;
		// Right: Positions #8 - #11
		indices[12] = 8;
		indices[13] = 9;
		indices[14] = 10;
		indices[15] = 10;
		indices[16] = 11;
		indices[17] = 8;
		// The left: Positions #12 - #15
		indices[18] = 12;
		indices[19] = 14;
		indices[20] = 13;
		indices[21] = 14;
		indices[22] = 12;
		indices[23] = 15;
		// Front: Positions #16 - #19
		indices[24] = 16;
		indices[25] = 17;
		indices[26] = 18;
		indices[27] = 18;
		indices[28] = 19;
		indices[29] = 16;
		// Back: Positions #20 - #23
		indices[30] = 20;
		indices[31] = 22;
		indices[32] = 21;
		indices[33] = 22;
		indices[34] = 20;
		indices[35] = 23;
		// The layout is 6 floats per vertex with normals and no texture coordinates, which matches
		// the stride init derives.
		init(vertices, indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
