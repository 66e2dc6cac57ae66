package com.ixvatro.common.opengl.opengl20;

import android.opengl.GLES20;

import com.ixvatro.efa.basic.Route;
import com.ixvatro.efa.basic.RoutePoint;

import java.util.List;

/**
 * A flat ribbon of the given width along a route, lying in the x-z plane (route x to x, route y
 * to z) and facing up. Needs a current GL context; a route of fewer than two points gives an
 * empty mesh.
 */
public class RouteMesh extends Mesh {

	public RouteMesh(Route route, float width) {
		List<RoutePoint> points = route.getPoints();
		int n = points.size();
		if (n < 2) {
			return;
		}
		float[] vertices = new float[n * 2 * 3];
		float[] normals = new float[n * 2 * 3];
		float half = width / 2;
		for (int i = 0; i < n; i++) {
			RoutePoint prev = points.get(i == 0 ? 0 : i - 1);
			// At the ends the point stands in for the missing neighbour, so the direction is that
			// of the first or last segment.
			RoutePoint next = points.get(i == n - 1 ? n - 1 : i + 1);
			// The side offset is perpendicular to the direction from the previous to the next point.
			double dx = next.getX() - prev.getX();
			double dz = next.getY() - prev.getY();
			double len = Math.sqrt(dx * dx + dz * dz);
			// Left-hand side of the direction, scaled to half the width. Example: dx 1, dz 0 and
			// width 4 give ox 0, oz 2.
			double ox = len == 0 ? 0 : -dz / len * half;
			double oz = len == 0 ? 0 : dx / len * half;
			RoutePoint p = points.get(i);
			int v = i * 6;
			vertices[v] = (float) (p.getX() + ox);
			vertices[v + 1] = 0;
			vertices[v + 2] = (float) (p.getY() + oz);
			vertices[v + 3] = (float) (p.getX() - ox);
			vertices[v + 4] = 0;
			vertices[v + 5] = (float) (p.getY() - oz);
			// Every normal is (0, 1, 0), pointing straight up.
			normals[v + 1] = 1;
			normals[v + 4] = 1;
		}
		// Two triangles per segment, joining the pair of vertices at point i with the pair at
		// point i + 1.
		short[] indices = new short[(n - 1) * 6];
		for (int i = 0; i < n - 1; i++) {
			short a = (short) (i * 2);
			indices[i * 6] = a;
			indices[i * 6 + 1] = (short) (a + 1);
			indices[i * 6 + 2] = (short) (a + 2);
			indices[i * 6 + 3] = (short) (a + 1);
			indices[i * 6 + 4] = (short) (a + 3);
			indices[i * 6 + 5] = (short) (a + 2);
		}
		init(mergeVerticesAndNormals(vertices, normals), indices, GLES20.GL_TRIANGLES, true, false, -1);
	}
}
