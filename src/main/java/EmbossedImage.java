import java.awt.Canvas;
import java.awt.Color;
import java.awt.Image;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * Builds a grey embossed copy of the source and a uniform translucent shadow of the same size.
 */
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
    pixels = new int[width*height];
    embossPixels = new int[width*height];
    shadowPixels = new int[width*height];
    // The pixels must be grabbed before computeEmboss reads them. If the grab is interrupted the
    // array stays zero and the result is flat.
    grabPixels();
    computeEmboss();
  }

  public final void computeEmboss() {
      int gray[][] = new int[height][width];
      for ( int i=0; i<height; i++ )
          for ( int j=0; j<width; j++ ) {
              // Grey is the plain average of red, green and blue; alpha is ignored.
              gray[i][j] = (redAt(i,j)+greenAt(i,j)+blueAt(i,j))/3;
          }
      int W = width;
      int H = height;
      double Max = 255;
      int x,y,q;
      int k1 = 0;
      double k2 = 0;
      double k3 = 0;
      double k4 = 0;
      double elevation = 30*3.14159/180;
      double azimuth = 50*3.14159/180;
      double lx = Math.cos(elevation)*Math.cos(azimuth) * Max;
      double ly = Math.sin(elevation)*Math.cos(azimuth) * Max;
      double lz = Math.sin(azimuth) * Max;
      double lz_2 = 510*lz;
      for (y=0; y<H; y++) {
          for (x=0; x<W; x++) {
              // Neighbours wrap around, so edge pixels take their neighbours from the opposite
              // edge.
              int x1 = (x-1 + W) % W;
              int x2 = (x+1 + W) % W;
              int y1 = (y-1 + H) % H;
              int y2 = (y+1 + H) % H;
              k1 = gray[y1][x1] + gray[y][x1] + gray[y2][x1]
              - gray[y1][x2] - gray[y][x2] - gray[y2][x2];
              k2 = gray[y2][x1] + gray[y2][x] + gray[y2][x2]
              - gray[y1][x1] - gray[y1][x] - gray[y1][x2];
              // Shading is the light vector dotted with the surface normal (k1, k2, 510), divided
              // by the normal's length. A flat area gives lz, about 0.766 * 255 = 195.
              k4 = (int)(lx*k1 + ly*k2 + lz_2);
          
              if (k1==0 && k2==0)
                  k3 = lz;
              else {
                  if (k4<0)
                      k3 = 0;
                  else
                      k3 = k4 /  Math.sqrt(k1*k1+k2*k2+510*510);
              }
              if (k3 > 255) k3 = 255;
              if (k3 < 0) k3 = 0;
              k1 = (int)k3;
        
              q = width*y + x;
              embossPixels[q] = new Color( k1, k1, k1 ).getRGB();
              // translucent dark gray shadow
              shadowPixels[q] = 0x7f404040;
          }
      }
      embossedImage = createImage(new MemoryImageSource(width, height, embossPixels, 0, width));
      shadowImage = createImage(new MemoryImageSource(width, height, shadowPixels, 0, width));
  }

  public final int redAt(int row,int col) {
      return ( ( pixels[row*width+col] & 0x00ff0000 ) >> 16 );
  }

  public final int greenAt(int row,int col) {
      return ( ( pixels[row*width+col] & 0x0000ff00 ) >> 8 );
  }

  public final int blueAt(int row,int col) {
      return ( pixels[row*width+col] & 0x000000ff );
  }

  public final void grabPixels() {
    PixelGrabber pg = new PixelGrabber(source, 0, 0, width, height,
                                       pixels, 0, width);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }


}
