package com.ixvatro.common.opengl.opengl10;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * A mesh made of other meshes, drawn in the order they were added.
 */
public class Group extends Mesh {

	private final ArrayList<Mesh> children = new ArrayList<Mesh>();

	public void add(Mesh mesh) {
		synchronized (children) {
			children.add(mesh);
		}
	}

	public void clear() {
		synchronized (children) {
			children.clear();
		}
	}

	@Override
	public void draw(GL10 gl) {
		// The lock is held while drawing, so add or clear from another thread cannot change the
		// list during iteration.
		synchronized (children) {
			for (Mesh m : children) {
				m.draw(gl);
			}
		}
	}
}
