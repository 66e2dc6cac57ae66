// Fragment shader of the 3D map: the mesh colour, lit by the vertex shader's factor.
precision mediump float;
uniform vec3 u_Color;
varying float v_Light;
void main() {
    gl_FragColor = vec4(u_Color * v_Light, 1.0);
}
