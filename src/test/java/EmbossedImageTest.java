/*
 * Builds small test images that are black except for one opaque white box, embosses them, and
 * checks the grey levels of the result. A flat image should come out as even grey 0xc3 with a
 * uniform shadow. Edges should be shaded before the bright box and lit after it, and the neighbour
 * lookup should wrap round from the last column to the first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class EmbossedImageTest {
   static final int W = 8, H = 8;

   /** Embosses a W x H image that is dark but for the bright box x0..x1-1, y0..y1-1. */
   static EmbossedImage emboss(int x0, int x1, int y0, int y1) {
      int[] pixels = new int[W*H];
      Arrays.fill(pixels,0xff000000);
      // Fills rows y0..y1-1 from column x0 up to x1-1, so emboss(0,0,0,0) leaves the whole image
      // black.
      for ( int y=y0; y<y1; y++ ) Arrays.fill(pixels,y*W+x0,y*W+x1,0xffffffff);
      return new EmbossedImage(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(W,H,pixels,0,W)),W,H);
   }

   /**
    * Takes the low (blue) byte, which is the grey level because embossed pixels are grey.
    */
   static int grey(EmbossedImage image, int x, int y) { return image.embossPixels[y*W+x] & 0xff; }

   @Test
   void flatImageGivesEvenGreyAndTheShadowIsUniform() {
      EmbossedImage image = emboss(0,0,0,0);
      for ( int i=0; i<W*H; i++ ) {
         assertEquals(0xffc3c3c3,image.embossPixels[i]);
         assertEquals(0x7f404040,image.shadowPixels[i]);
      }
      assertEquals(W,image.embossedImage.getWidth(null));
      assertEquals(H,image.shadowImage.getHeight(null));
   }

   @Test
   void edgesAreLitOrShadedAndNeighboursWrapRound() {
      EmbossedImage square = emboss(3,5,3,5);
      // 195 is the flat grey 0xc3, so a smaller value means shaded and a larger one means lit.
      assertTrue(grey(square,2,4)<195,"edge before the bright area is shaded");
      assertTrue(grey(square,5,4)>195,"edge after it is lit");
      EmbossedImage column = emboss(0,1,0,H);
      assertTrue(grey(column,W-1,4)<195,"the last column sees the first");
   }
}
