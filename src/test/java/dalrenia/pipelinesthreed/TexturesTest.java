/*
 * Builds the shader texture from the app's resources and checks its size and alpha: the 64-pixel
 * image goes into the top-left of a 128 by 128 bitmap, and the rest stays transparent.
 */
package dalrenia.pipelinesthreed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The textures BitmapDrawer makes from the app's resources. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TexturesTest {

	@Test
	public void theShaderIsTheRawImageScaledIntoTheTopLeftOfItsPowerOfTwoTexture() {
		Bitmap shader = new BitmapDrawer(RuntimeEnvironment.getApplication(), 480).getShader(64);
		assertEquals(128, shader.getWidth());
		assertEquals(128, shader.getHeight());
		// (32,32) lies in the top-left quarter and (96,96) in the bottom-right quarter.
		assertEquals("the image fills the top-left 64 x 64", 255, Color.alpha(shader.getPixel(32, 32)));
		assertEquals("and nothing else", 0, Color.alpha(shader.getPixel(96, 96)));
	}
}
