package com.ixvatro.common.opengl.opengl20;

import static org.junit.Assert.assertArrayEquals;

import android.opengl.Matrix;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** What a mesh hands the camera when it is drawn. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    @Test
    public void aMeshMovedBetweenFramesIsDrawnWhereItNowIs() throws Exception {
        Mesh mesh = new Mesh();
        // a mesh with its buffers made, as init gives it on the GL thread
        Field buffer = Mesh.class.getDeclaredField("vertexBufferId");
        buffer.setAccessible(true);
        buffer.setInt(mesh, 1);
        final float[] used = new float[16];
        Camera camera = new Camera() {
            @Override
            public void use(Shader shader, float[] modelMatrix) {
                System.arraycopy(modelMatrix, 0, used, 0, 16);
            }
        };
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        float[] light = { 0, 0, 1 };

        mesh.draw(identity, new Shader(), camera, light);
        mesh.setPosition(1, 2, 3);
        mesh.draw(identity, new Shader(), camera, light);

        assertArrayEquals(new float[] { 1, 2, 3 }, new float[] { used[12], used[13], used[14] }, 0f);
    }
}
