// Vertex shader of the 3D map (opengl20.Shader binds a_Position to 3, a_Normal to 4, a_TexCoord to 5).
uniform mat4 u_MVPMatrix;
uniform vec3 u_LightVector;
uniform int u_UseLight;
attribute vec4 a_Position;
attribute vec3 a_Normal;
varying float v_Light;
void main() {
    if (u_UseLight == 1) {
        v_Light = 0.3 + 0.7 * max(dot(normalize(a_Normal), normalize(u_LightVector)), 0.0);
    } else {
        v_Light = 1.0;
    }
    gl_Position = u_MVPMatrix * a_Position;
}
