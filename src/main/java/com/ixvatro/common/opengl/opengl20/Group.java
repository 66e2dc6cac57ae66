package com.ixvatro.common.opengl.opengl20;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import java.util.ArrayList;

/**
 * A mesh with no geometry of its own. It passes its model matrix down to its children, so the
 * children's transforms compose on top of the group's.
 */
public class Group extends Mesh {
	
	/**
	 * Every access locks on this list, so children can be added or removed from another thread
	 * while draw iterates.
	 */
	private final ArrayList<Mesh> children = new ArrayList<Mesh>();

	/**
	 * Adds the given mesh to this group
	 * 
	 * @param m	the child mesh
	 */
	public void addChild(Mesh m) {
		synchronized (children) {
			// A mesh is never added twice, so it cannot be drawn twice in one pass.
			if(!children.contains(m))
				children.add(m);		
		}
	}
	
	/**
	 * Removes all children from this group.
	 */
	public void clear() {
		synchronized (children) {
			children.clear();
		}
	}
	
	/**
	 * Checks if a mesh is already a child of this group.
	 * 
	 * @param m		the mesh
	 * @return		true if the mesh is already a child, false otherwise
	 */
	public boolean contains(Mesh m){
		synchronized (children) {
			return children.contains(m);
		}
	}
	
	@Override
	public void draw(float[] parentModelMatrix, Shader shader, Camera camera, float[] lightVector) {
		// The matrix has to be built before the children read it through getModelMatrix.
		prapareModelMatrix(parentModelMatrix);
		synchronized (children) {
			for(Mesh m : children) 
				m.draw(getModelMatrix(), shader, camera, lightVector);			
		}
	}

	/**
	 * Removes the given mesh from this group
	 * 
	 * @param m		the child mesh
	 */
	public void removeChild(Mesh m) {
		synchronized (children) {
			if(children.contains(m))
				children.remove(m);
		}
	}
}
