/*
 * Hosts the applet through AppletViewer.open on the example page, or on a rewritten copy with
 * changed parameters, and captures System.out so the viewer's status and showDocument lines can be
 * checked. Most tests stop the animation, then draw single frames into a BufferedImage with the
 * applet's own update and inspect pixels and fields. Mouse handlers are called directly with a
 * null event and icon-centre coordinates. close restores the console and tears down the viewer,
 * and tests that need a second page call it themselves before reopening.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.MediaTracker;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each test hosts the applet in the AppletViewer stand-in the way its main does. */
class ImageMenuRingTest {
   /**
    * The applet's notice as the viewer prints it; several tests expect the output to end with it
    * once nothing is selected.
    */
   static final String NOTICE = "status: ImageMenuRing (C) menuvendor.example 2006\n";
   final ByteArrayOutputStream out = new ByteArrayOutputStream();
   /**
    * Kept so close can put System.out back after each test.
    */
   final PrintStream console = System.out;
   AppletViewer viewer;
   ImageMenuRing ring;

   /** Opens the example page, or a copy of it with the given name, value pairs of parameters. */
   ImageMenuRing open(String... params) throws Exception {
      // Redirected before the viewer opens so the status lines from init are captured; autoflush
      // makes each println visible at once.
      System.setOut(new PrintStream(out,true));
      String page = "example/index.html";
      if ( params.length>0 ) {
         // The copy is written to target/, so codebase ../example keeps the icons and tile
         // resolving to the example folder.
         String html = Files.readString(Path.of(page)).replace("<applet ","<applet codebase=\"../example\" ");
         for ( int i=0; i<params.length; i+=2 )
            html = html.replaceAll("name=\""+params[i]+"\" value=\"[^\"]*\"","name=\""+params[i]+"\" value=\""+params[i+1]+"\"");
         Files.writeString(Path.of(page = "target/page.html"),html);
      }
      // open runs init and start before returning, but the test still polls the applet's
      // initialized flag before touching its fields.
      viewer = AppletViewer.open(page);
      ring = (ImageMenuRing)viewer.applet;
      until(() -> ring.initialized);
      return ring;
   }

   static void until(BooleanSupplier condition) throws InterruptedException {
      // Polls every 5 ms and fails with "timed out" after 10 seconds.
      long end = System.currentTimeMillis()+10000;
      while ( !condition.getAsBoolean() ) {
         assertTrue(System.currentTimeMillis()<end,"timed out");
         Thread.sleep(5);
      }
   }

   /** Ends the animation, then draws one frame to set the icon positions. */
   void halt() throws InterruptedException {
      // The thread is read before stop, so join waits on it whatever stop does to the field; the
      // wait is bounded by 5 s.
      Thread thread = ring.animThread;
      ring.stop();
      thread.join(5000);
      frame();
   }

   /** Draws one frame with the applet's own update, once every image is complete. */
   BufferedImage frame() throws InterruptedException {
      // Waits up to 5 s for every icon, embossed copy, shadow and the background, so update draws
      // them fully loaded.
      MediaTracker tracker = new MediaTracker(ring);
      for ( int i=0; i<ring.itemCount; i++ ) {
         tracker.addImage(ring.itemImages[i],0);
         tracker.addImage(ring.embossedImages[i],0);
         tracker.addImage(ring.shadowImages[i],0);
      }
      if ( ring.bgImage!=null ) tracker.addImage(ring.bgImage,0);
      tracker.waitForAll(5000);
      // Sized to the applet; TYPE_INT_RGB drops alpha, so pixels compare as opaque colours.
      BufferedImage image = new BufferedImage(ring.appWidth,ring.appHeight,BufferedImage.TYPE_INT_RGB);
      ring.update(image.getGraphics());
      return image;
   }

   /**
    * Centre of icon i, for example itemX 100 and width 32 give 116.
    */
   int x(int i) { return ring.itemX[i]+ring.widths[i]/2; }
   int y(int i) { return ring.itemY[i]+ring.heights[i]/2; }

   /**
    * Scans the half-open box x0..x1-1, y0..y1-1 and compares RGB only, ignoring alpha.
    */
   static boolean contains(BufferedImage image, int x0, int y0, int x1, int y1, Color color) {
      for ( int y=y0; y<y1; y++ )
         for ( int x=x0; x<x1; x++ )
            if ( (image.getRGB(x,y) & 0xffffff)==(color.getRGB() & 0xffffff) ) return true;
      return false;
   }

   @AfterEach
   void close() {
      System.setOut(console);
      // viewer stays null if open failed before assigning it.
      if ( viewer!=null ) {
         ring.stop();
         ring.destroy();
         viewer.dispose();
      }
   }

   @Test
   void configuresFromThePage() throws Exception {
      open();
      // The frame delay is 1000/fps with integer division, so 15 fps gives 66 ms.
      assertEquals(15,ring.fps);
      assertEquals(66,ring.frameDelay);
      assertEquals("tile.png",ring.bgImageName);
      assertArrayEquals(new int[] {0,32,64,255,255,0,200,200,200},new int[] {ring.bgRed,ring.bgGreen,ring.bgBlue,
         ring.highRed,ring.highGreen,ring.highBlue,ring.loadRed,ring.loadGreen,ring.loadBlue});
      assertArrayEquals(new int[] {3,50,110,4},new int[] {ring.border,ring.minRadius,ring.maxRadius,ring.itemCount});
      assertArrayEquals(new String[] {"Home","News","Mail","Help"},ring.labels);
      assertArrayEquals(new String[] {"home.png","news.png","mail.png","help.png"},ring.imageNames);
      // URLs are kept as written on the page and are only resolved against the document base on a
      // click.
      assertArrayEquals(new String[] {"index.html","news/today.html","contact/mail.html","../help.html"},ring.urls);
      assertArrayEquals(new String[] {"_self","_blank","main","_top"},ring.targets);
   }

   @Test
   void loadsEveryIconWithItsEmbossedCopyAndShadow() throws Exception {
      open();
      for ( int i=0; i<4; i++ ) {
         assertEquals(32,ring.widths[i]);
         assertEquals(32,ring.heights[i]);
         assertEquals(32,ring.embossedImages[i].getWidth(null));
         assertEquals(32,ring.shadowImages[i].getHeight(null));
         assertTrue(out.toString().contains("status: Image '"+ring.imageNames[i]+"' (32x32) ready\n"
                                           +"status: Emboss image '"+ring.imageNames[i]+"' (32x32) ready\n"));
      }
      // Reopens with item 0's image missing; item 1 must still load at 32x32.
      close();
      open("menu0","Home|missing.png|index.html|_self");
      assertEquals(32,ring.widths[1]);
   }

   @Test
   void tilesTheBackgroundImageFromTheTopLeftCorner() throws Exception {
      open();
      halt();
      BufferedImage tile = ImageIO.read(new File("example/tile.png")), frame = frame();
      // Tiling from the top left means frame pixel (x,y) equals tile pixel (x mod 16, y mod 16),
      // for example (20,280) maps to (4,8).
      for ( int y=270; y<292; y++ )
         for ( int x=5; x<25; x++ ) assertEquals(tile.getRGB(x%16,y%16),frame.getRGB(x,y));
   }

   @Test
   void fillsWithTheBackgroundColourWithoutAnImage() throws Exception {
      // Both "none" and a missing file fall back to the background colour 0,32,64.
      open("bgimage","none");
      halt();
      assertNull(ring.bgImage);
      assertEquals(new Color(0,32,64).getRGB(),frame().getRGB(10,285));
      close();
      open("bgimage","missing.png");
      halt();
      assertEquals(new Color(0,32,64).getRGB(),frame().getRGB(10,285));
   }

   @Test
   void turnsTheRingWithItsRadiusInRange() throws Exception {
      // 50 fps gives 1000/50 = 20 ms; the radius is sampled every 2 ms for 2 s and must stay
      // within 20..60 inclusive.
      open("radmin","20","radmax","60","fps","50");
      assertEquals(20,ring.frameDelay);
      int angle = ring.angle;
      long end = System.currentTimeMillis()+2000;
      while ( System.currentTimeMillis()<end ) {
         assertTrue(ring.radius>=20 && ring.radius<=60,"radius "+ring.radius);
         Thread.sleep(2);
      }
      assertNotEquals(angle,ring.angle);
   }

   @Test
   void waitsOneHundredMillisecondsAFrameWithoutPositiveFps() throws Exception {
      open("fps","0");
      assertEquals(100,ring.frameDelay);
   }

   @Test
   void hoverSelectsTheIconAndDrawsTheLabels() throws Exception {
      open();
      halt();
      // Hovering shows item 0's URL in the status line.
      ring.mouseMove(null,x(0),y(0));
      assertEquals(0,ring.selected);
      assertTrue(out.toString().endsWith("status: index.html\n"));
      BufferedImage frame = frame();
      // The selected icon is drawn with its own colours, while unselected icon 1 is drawn from its
      // grey embossed copy.
      assertEquals(new Color(220,40,40).getRGB(),frame.getRGB(x(0),y(0)));
      Color embossed = new Color(frame.getRGB(x(1),y(1)));
      assertTrue(embossed.getRed()==embossed.getGreen() && embossed.getGreen()==embossed.getBlue());
      int right0 = ring.itemX[0]+32, right1 = ring.itemX[1]+32;
      // Labels are searched in a 40x16 box right of each icon: the selected one in the highlight
      // colour 255,255,0, the others in the background colour.
      assertTrue(contains(frame,right0,y(0)-12,right0+40,y(0)+4,new Color(255,255,0)),"selected label");
      assertTrue(contains(frame,right1,y(1)-12,right1+40,y(1)+4,new Color(0,32,64)),"other label");
   }

   @Test
   void clickOpensTheUrlInItsTargetAndOutsideClears() throws Exception {
      open();
      halt();
      ring.mouseDown(null,x(1),y(1));
      // The click resolves news/today.html against the document base and passes the item's target,
      // _blank.
      assertTrue(out.toString().endsWith("showDocument: "+new URL(viewer.documentBase,"news/today.html")+" _blank\n"));
      // (5,5) hits no icon, so the selection clears and the notice returns.
      ring.mouseDown(null,5,5);
      assertEquals(-1,ring.selected);
      assertTrue(out.toString().endsWith(NOTICE));
   }

   @Test
   void dragMovesTheSelectedIconUntilTheNextFrame() throws Exception {
      open();
      halt();
      int x = ring.itemX[2], y = ring.itemY[2];
      ring.mouseMove(null,x(2),y(2));
      // The drag moves the selected icon by the pointer's offset, here (5,7).
      ring.mouseDrag(null,x(2)+5,y(2)+7);
      assertEquals(x+5,ring.itemX[2]);
      assertEquals(y+7,ring.itemY[2]);
      // The next frame places the icons on the ring again, which undoes the drag.
      frame();
      assertEquals(x,ring.itemX[2]);
   }

   @Test
   void leavingClearsTheSelection() throws Exception {
      open();
      halt();
      ring.mouseMove(null,x(3),y(3));
      // Leaving clears both the selection and the hover flag.
      ring.mouseExit(null,0,0);
      assertEquals(-1,ring.selected);
      assertFalse(ring.hovering);
      assertTrue(out.toString().endsWith(NOTICE));
   }

   @Test
   void drawsOuterBorderRingsRaisedAndTheRestSunken() throws Exception {
      open("border","4");
      halt();
      BufferedImage frame = frame();
      Color grey = new Color(128,128,128);
      for ( int i=0; i<4; i++ )
         assertEquals((i<=2 ? grey.brighter() : grey.darker()).getRGB(),frame.getRGB(i,150),"ring "+i);
   }

   @Test
   void staysUnregisteredWithABlankCode() throws Exception {
      open();
      halt();
      assertFalse(ring.registered);
      assertTrue(out.toString().contains(NOTICE));
      // No cyan appears in the top right box until the pointer moves to (5,5), away from every
      // icon.
      assertFalse(contains(frame(),160,3,317,20,Color.cyan));
      ring.mouseMove(null,5,5);
      assertTrue(contains(frame(),160,3,317,20,Color.cyan),"notice at the top right");
   }

   @Test
   void staysUnregisteredWithAWrongCode() throws Exception {
      // twenty characters whose decoded fields are all digits, so that the check runs to its end
      open("regcode","JNBHFNFOVSJOHJNBHFNF");
      assertFalse(ring.registered);
      // Polled, because the notice may appear only after init has returned.
      until(() -> out.toString().contains(NOTICE));
   }

   @Test
   void iconifyStopsTheAnimationAndRestoringResumesIt() throws Exception {
      open();
      Thread thread = ring.animThread;
      // Waits until the animation thread is sleeping between frames before iconifying, which makes
      // the viewer call stop.
      until(() -> thread.getState()==Thread.State.TIMED_WAITING);
      viewer.dispatchEvent(new WindowEvent(viewer,WindowEvent.WINDOW_ICONIFIED));
      thread.join(5000);
      assertFalse(thread.isAlive());
      // Stopping also releases the offscreen buffer.
      assertNull(ring.offscreen);
      int angle = ring.angle;
      viewer.dispatchEvent(new WindowEvent(viewer,WindowEvent.WINDOW_DEICONIFIED));
      until(() -> ring.angle!=angle);
      // Restarting must not reload the icons: "Image 'home.png'" appears only once in the output.
      assertEquals(out.toString().indexOf("Image 'home.png'"),out.toString().lastIndexOf("Image 'home.png'"));
   }

   @Test
   void splitsFieldsAndIntegerLists() {
      // Built without a stub, since these helpers read no parameters.
      ImageMenuRing ring = new ImageMenuRing();
      // Empty fields between separators are dropped, and runs of spaces act as one separator.
      assertArrayEquals(new String[] {"a","b","c"},ring.splitFields("a||b|c"));
      assertArrayEquals(new int[] {1,22,333},ring.parseIntList("1 22  333"));
   }
}
