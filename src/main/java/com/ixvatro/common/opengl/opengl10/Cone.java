package com.ixvatro.common.opengl.opengl10;

/**
 * A cone is actually one tappered cylinder, that is where base and top radius are of different size
 * 
 * 
 */
public class Cone extends Mesh {

	public Cone (float baseRadius, float topRadius, float height, int numberOfSides) {
		
		// The top and bottom fans each have a center plus numberOfSides rim points. Each side has
		// its own four vertices, e.g. 4 sides give 5+16+5 = 26 vertices.
		int numberOfVertices = numberOfSides + 1 + // triangle fan on top 
							   numberOfSides*4 + // four vertices for each side 
							   numberOfSides+1; // triangle fan on bottom
		int numberOfFaces =  numberOfSides*2 + // the vertical sides, two triangles each
                             numberOfSides + // the upper triangle fan
                             numberOfSides; // the triangle fan on the bottom
		
        // Three floats (x, y, z) per vertex.
        float[] vertices = new float[numberOfVertices*3];

        float increaseAngleDegrees = 360f / numberOfSides;
        float increaseAngleRadians = (float) (increaseAngleDegrees * Math.PI / 180);
        
        // A) create the top face (triangle fan)
        int offset = 0;
        
        // center of that circle, the first element of the triangle fan
        vertices[offset++] = 0f;
        vertices[offset++] = 0f;
        // The top lies at z = -height/2 and the base at +height/2, centered on the origin.
        vertices[offset++] = -height/2;
        
        // aaand, the other points of that face
        for (int i=0; i<numberOfSides; i++) {
        	
        	float angle = i * increaseAngleRadians;

            vertices[offset++] = (float) (Math.cos(angle) * topRadius);
            vertices[offset++] = (float) (Math.sin(angle) * topRadius);
            vertices[offset++] = -height/2; 
        }
                
        // B) create the side faces
        for (int i=0; i<numberOfSides; i++) {
        	
        	float angle = i * increaseAngleRadians;
        	
        	// v1
            vertices[offset++] = (float) (Math.cos(angle) * topRadius);
            vertices[offset++] = (float) (Math.sin(angle) * topRadius);
            vertices[offset++] = -height/2;
        	
        	// v2
            vertices[offset++] = (float) (Math.cos(angle) * baseRadius);
            vertices[offset++] = (float) (Math.sin(angle) * baseRadius);
            vertices[offset++] = height/2;
        	
        	// v3
        	angle = (i+1) * increaseAngleRadians ;
        	
            vertices[offset++] = (float) (Math.cos(angle) * topRadius);
            vertices[offset++] = (float) (Math.sin(angle) * topRadius);
            vertices[offset++] = -height/2;

        	// v4
            vertices[offset++] = (float) (Math.cos(angle) * baseRadius);
            vertices[offset++] = (float) (Math.sin(angle) * baseRadius);
            vertices[offset++] = height/2;
        }
        
        // C) create the bottom triangle fan
        for (int i=0; i < numberOfSides; i++) {
        	
        	float angle = i * increaseAngleRadians;    	

            vertices[offset++] = (float) (Math.cos(angle) * baseRadius);
            vertices[offset++] = (float) (Math.sin(angle) * baseRadius);
            vertices[offset++] = height/2; 

        }
        
    	// aaand, the last point of the bottom fan, the center of the circle
        vertices[offset++] = 0f;
        vertices[offset++] = 0f;
        vertices[offset++] = height/2; 
        
        
        // --------------------------------------------------- 
        // Building index buffer 
        // --------------------------------------------------- 

        short[] indices = new short[numberOfFaces*3];
        offset = 0;
        
        // A) the top triangle fan
        for (int i=0; i<numberOfSides-1; i++) {
        	indices[offset++] = 0;
        	indices[offset++] = (short) (i+2);
        	indices[offset++] = (short) (i+1);
        }
        
        // The closing triangle joins the last rim point back to the first.
        indices[offset++] = 0;
    	indices[offset++] = 1;
    	indices[offset++] = (short) numberOfSides;

    	// B) the side "face"
        for(int i=0; i<numberOfSides; i++) {
        	
        	// Side vertices start after the top center and its rim points.
        	int base = numberOfSides+1;

            indices[offset++] = (short) (base + i * 4);
            indices[offset++] = (short) (base + i * 4 + 2);
            indices[offset++] = (short) (base + i * 4 +1);

            indices[offset++] = (short) (base + i * 4 + 2);
            indices[offset++] = (short) (base + i * 4 + 3);
            indices[offset++] = (short) (base + i * 4 +1);
        }
        
         // C) the bottom triangle fan
        int index = vertices.length/3 - numberOfSides -1 ; //the first point on the bottom loop
        for (int i=0; i<numberOfSides-1; i++) {
        	indices[offset++] = (short) (vertices.length/3-1);
        	indices[offset++] = (short) (index+i);
        	// The modulo never wraps here, since index+i+1 stays below the vertex count.
        	indices[offset++] = (short) ((index + i + 1) % (vertices.length/3));
        }
        
        indices[offset++] = (short) (vertices.length/3-1);
    	// The point before the center is the last rim point, which closes the fan.
    	indices[offset++] = (short) (vertices.length/3-2);
    	indices[offset++] = (short) index;
        
        // Indices are shorts, so numberOfSides must keep the vertex count below 32768.
        setMesh(vertices, indices, true);

	}
}
