/*
 * Turns an image into a grayscale relief shading and a same-sized flat shadow image. The
 * constructor copies the source's ARGB pixels into pixels through grabPixels. computeEmboss then
 * averages each pixel's red, green and blue into a gray height map. It takes column and row
 * differences over each 3x3 neighbourhood as a surface slope, shades that slope against a fixed
 * light direction and builds embossedImage and shadowImage from the results. The order matters:
 * computeEmboss reads pixels, so grabPixels must run first.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

final class EmbossedImage extends Canvas {
  int width;
  int height;
  Image source;
  Image embossedImage;
  Image shadowImage;
  int pixels[];
  int embossPixels[];
  int shadowPixels[];

  EmbossedImage(Image source,int width, int height) {
    this.source = source;
    this.width = width;
    this.height = height;
    // All three buffers are row-major with width*height entries, one packed ARGB int per pixel at
    // index row*width+col.
    pixels = new int[width*height];
    embossPixels = new int[width*height];
    shadowPixels = new int[width*height];
    grabPixels();
    computeEmboss();
  }

  public final void computeEmboss() {
      int gray[][] = new int[height][width];
      for ( int i=0; i<height; i++ )
          for ( int j=0; j<width; j++ ) {
              gray[i][j] = (redAt(i,j)+greenAt(i,j)+blueAt(i,j))/3;
          }
      double Max = 255;
      int x,y,q;
      int normalX = 0;
      double normalY = 0;
      double shade = 0;
      double lightDot = 0;
      double elevation = 30*3.14159/180;
      double azimuth = 50*3.14159/180;
      // lx and ly weigh the horizontal and vertical slopes; with these angles lx ≈ 0.866*0.643*255
      // ≈ 142 and ly ≈ 0.5*0.643*255 ≈ 82.
      double lx = Math.cos(elevation)*Math.cos(azimuth) * Max;
      double ly = Math.sin(elevation)*Math.cos(azimuth) * Max;
      double lz = Math.sin(azimuth) * Max;
      // 510 is the fixed z part of the surface normal, so lz_2 is that part's share of the dot
      // product.
      double lz_2 = 510*lz;
      for (y=0; y<height; y++) {
          for (x=0; x<width; x++) {
              // Neighbour indices wrap around, so edge pixels read the opposite edge; for x=0 and
              // width 10, x1 is 9.
              int x1 = (x-1 + width) % width;
              int x2 = (x+1 + width) % width;
              int y1 = (y-1 + height) % height;
              int y2 = (y+1 + height) % height;
              // normalX is the left column minus the right column of the 3x3 block, and normalY is
              // the bottom row minus the top row; each ranges from -765 to 765.
              normalX = gray[y1][x1] + gray[y][x1] + gray[y2][x1]
              - gray[y1][x2] - gray[y][x2] - gray[y2][x2];
              normalY = gray[y2][x1] + gray[y2][x] + gray[y2][x2]
              - gray[y1][x1] - gray[y1][x] - gray[y1][x2];
              // Shading is the light vector dotted with the surface normal (normalX, normalY, 510),
              // divided by the normal's length. A flat area gives lz, about 0.766 * 255 = 195.
              lightDot = (int)(lx*normalX + ly*normalY + lz_2);
          
              // A level area skips the division and takes the flat brightness directly.
              if (normalX==0 && normalY==0)
                  shade = lz;
              else {
                  if (lightDot<0)
                      shade = 0;
                  else
                      shade = lightDot /  Math.sqrt(normalX*normalX+normalY*normalY+510*510);
              }
              // Clamping to 0..255 keeps the level within what the Color constructor accepts.
              if (shade > 255) shade = 255;
              if (shade < 0) shade = 0;
              int level = (int)shade;
        
              q = width*y + x;
              embossPixels[q] = new Color( level, level, level ).getRGB();
              // translucent dark gray shadow
              shadowPixels[q] = 0x7f404040;
          }
      }
      // Both images come from this component's createImage; the shadow is a uniform
      // half-transparent rectangle the size of the icon.
      embossedImage = createImage(new MemoryImageSource(width, height, embossPixels, 0, width));
      shadowImage = createImage(new MemoryImageSource(width, height, shadowPixels, 0, width));
  }

  public final int redAt(int row,int col) {
      // Masks out one 8-bit channel of the packed ARGB value; row and col must lie inside the
      // grabbed area.
      return ( ( pixels[row*width+col] & 0x00ff0000 ) >> 16 );
  }

  public final int greenAt(int row,int col) {
      return ( ( pixels[row*width+col] & 0x0000ff00 ) >> 8 );
  }

  public final int blueAt(int row,int col) {
      return ( pixels[row*width+col] & 0x000000ff );
  }

  public final void grabPixels() {
    // Requests the top-left width x height region of source into pixels with a row stride of
    // width. On interrupt, the thread's interrupt flag is set again and the method returns with
    // whatever pixels were delivered.
    PixelGrabber pg = new PixelGrabber(source, 0, 0, width, height,
                                       pixels, 0, width);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }


}
