/*
 * Builds a box centred on the origin from eight shared corner vertices and twelve triangles, then
 * passes both arrays to Mesh.setMesh.
 */
package com.ixvatro.common.opengl.opengl10;

public class Cube extends Mesh  {

	public Cube (float width, float height, float depth) {
		
		// Corners 0-3 lie at z = -depth/2 and corners 4-7 at z = +depth/2, so corner i and corner
		// i+4 share x and y.
		float[] cube =
				new float[]{
// front
			    -width/2, -height/2, -depth/2,
			    width/2, -height/2, -depth/2,
			    width/2,  height/2, -depth/2,
			    -width/2,  height/2, -depth/2,
// back
			    -width/2, -height/2,  depth/2,
			    width/2, -height/2,  depth/2,
			    width/2,  height/2,  depth/2,
			    -width/2,  height/2,  depth/2,
        }; 

		// Six faces with two triangles of three indices each make 36 entries; entries 0-23 form
		// the four side faces, each joining corners i, i+1, i+4 and i+5, wrapping from 3 back to
		// 0.
		short[] rectIndices = new short[6*2*3];
        
        rectIndices[0]=0;
        rectIndices[1]=4;
        rectIndices[2]=5;
        rectIndices[3]=0;
        rectIndices[4]=5;
        rectIndices[5]=1;
        rectIndices[6]=1;
        rectIndices[7]=5;
        rectIndices[8]=6;
        rectIndices[9]=1;
        rectIndices[10]=6;
        rectIndices[11]=2;
        rectIndices[12]=2;
        rectIndices[13]=6;
        rectIndices[14]=7;
        rectIndices[15]=2;
        rectIndices[16]=7;
        rectIndices[17]=3;
        rectIndices[18]=3;
        rectIndices[19]=7;
        rectIndices[20]=4;
        rectIndices[21]=3;
        rectIndices[22]=4;
        rectIndices[23]=0;
        // The face at z = +depth/2.
        rectIndices[24]=4;
        rectIndices[25]=7;
        rectIndices[26]=6;
        rectIndices[27]=4;
        rectIndices[28]=6;
        rectIndices[29]=5;
        // The face at z = -depth/2.
        rectIndices[30]=3;
        rectIndices[31]=0;
        rectIndices[32]=1;
        rectIndices[33]=3;
        rectIndices[34]=1;
        rectIndices[35]=2;

        setMesh(cube, rectIndices, true);		
	}

}
