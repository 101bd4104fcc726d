/*
 * Holds GLSL source for a fragment shader that turns an RGBA texture into luma. Each RGBA output
 * fragment packs four horizontally adjacent Y samples. The caller must bind the sTexture sampler,
 * set the texelSize uniform and feed the vTextureCoord varying.
 */
package com.android.grafika.gles

class FragmentShaders {
    companion object{
        /**
         * The output target should be a quarter of the input width, since each fragment writes
         * four Y values, one per channel. Worked value: pure white (1,1,1) gives
         * 0.257+0.504+0.098+0.0625 = 0.9215, about 235 of 255.
         */
        const val FRAGMENT_SHADER_YUV_Y = """
            precision mediump float;
            
            uniform sampler2D sTexture;  // input RGBA
            uniform vec2 texelSize;      // (1.0 / inputWidth, 1.0 / inputHeight)
            varying vec2 vTextureCoord;  // fragment coord in output (0..1)
            
            void main() {
                // Each output fragment covers 4 input pixels horizontally
                vec2 baseCoord = vTextureCoord - vec2(1.5 * texelSize.x, 0.0); // centre of the first of the 4 input pixels
            
                // Sample 4 neighboring input pixels (horizontally)
                vec3 rgb0 = texture2D(sTexture, baseCoord).rgb;
                vec3 rgb1 = texture2D(sTexture, baseCoord + vec2(texelSize.x, 0.0)).rgb;
                vec3 rgb2 = texture2D(sTexture, baseCoord + vec2(texelSize.x * 2.0, 0.0)).rgb;
                vec3 rgb3 = texture2D(sTexture, baseCoord + vec2(texelSize.x * 3.0, 0.0)).rgb;
//            
                // Convert to Y (BT.601 limited range)
                float y0 = 0.257*rgb0.r + 0.504*rgb0.g + 0.098*rgb0.b + 0.0625;
                float y1 = 0.257*rgb1.r + 0.504*rgb1.g + 0.098*rgb1.b + 0.0625;
                float y2 = 0.257*rgb2.r + 0.504*rgb2.g + 0.098*rgb2.b + 0.0625;
                float y3 = 0.257*rgb3.r + 0.504*rgb3.g + 0.098*rgb3.b + 0.0625;
            
                // Pack them into RGBA
                gl_FragColor = vec4(y0, y1, y2, y3);
            }
        """
    }
}
