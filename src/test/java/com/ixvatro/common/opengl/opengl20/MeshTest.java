/*
 * Draws meshes through a Camera subclass that captures the model matrix it is handed. The
 * translation is read from elements 12 to 14, where android.opengl.Matrix keeps it in column-major
 * order. The first test moves one mesh between two draws. The second draws a two-character 3D text
 * under a shadow that numbers GL buffers, so the font's meshes get buffer ids.
 */
package com.ixvatro.common.opengl.opengl20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.ixvatro.common.R;
import com.ixvatro.common.opengl.opengl20.font.Mdv3DFont;

import com.ixvatro.common.opengl.opengl20.camera.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
        // The second draw must pick up the new position; used holds only this last capture.
        mesh.draw(identity, new Shader(), camera, light);

        assertArrayEquals(new float[] { 1, 2, 3 }, new float[] { used[12], used[13], used[14] }, 0f);
    }

    /** Robolectric's GL makes no buffers; this one numbers them, as a GL context does. */
    @Implements(GLES20.class)
    public static class MadeBuffers extends ShadowGLES20 {
        /**
         * Static, so ids keep counting across every glGenBuffers call in the JVM; since counting
         * starts at 1, no buffer gets GL's reserved name 0.
         */
        private static int made;

        @Implementation
        protected static void glGenBuffers(int n, int[] buffers, int offset) {
            for (int i = 0; i < n; i++) {
                buffers[offset + i] = ++made;
            }
        }
    }

    @Test
    @Config(shadows = MadeBuffers.class)
    public void aTextIsDrawnOneCharacterAfterTheOtherWhereTheTextIs() {
        Mdv3DFont.loadFont(Robolectric.buildActivity(Activity.class).get(), R.raw.font_3d);
        Mdv3DFont text = new Mdv3DFont("AB");
        text.setPosition(10, 0, 0);
        final List<float[]> drawn = new ArrayList<float[]>();
        Camera camera = new Camera() {
            @Override
            public void use(Shader shader, float[] modelMatrix) {
                drawn.add(new float[] { modelMatrix[12], modelMatrix[13], modelMatrix[14] });
            }
        };
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);

        text.draw(identity, new Shader(), camera, new float[] { 0, 0, 1 });

        // One camera use per character: 'A' at the text's x of 10 and 'B' one unit further on at
        // 11, with y and z unchanged.
        assertEquals(2, drawn.size());
        assertArrayEquals(new float[] { 10, 0, 0 }, drawn.get(0), 0f);
        assertArrayEquals(new float[] { 11, 0, 0 }, drawn.get(1), 0f);
    }
}
