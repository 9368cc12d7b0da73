// A 3x3 box blur of the input frame.
precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D inputImageTexture;
uniform vec2 texelSize;

void main() {
    vec4 sum = vec4(0.0);
    for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
            sum += texture2D(inputImageTexture, vTextureCoord + vec2(float(x), float(y)) * texelSize);
        }
    }
    gl_FragColor = sum / 9.0;
}
