/*
 * Applet that spins a set of icons on a ring around its center and opens an icon's link when it is
 * clicked. init reads the applet parameters into per-item arrays. start launches a thread whose
 * run first loads every icon and builds its embossed and shadow versions through EmbossedImage. It
 * then loops, painting at a fixed frame rate and randomly varying the ring's angle and radius.
 * paint goes through update, which double-buffers drawScene; drawScene recomputes every icon's
 * position, and the mouse handlers read those positions for hit testing and share selected,
 * mouseX, mouseY and hovering with drawing.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class ImageMenuRing extends Applet implements Runnable {

   /************************ variable definitions ************************/

   // configuration parameters
   int itemCount      = 4,    // number of icons
       frameDelay,            // delay between frames
       fps            = 15,   // frames per second
       border         = 3,    // border
       bgRed, bgGreen, bgBlue,   // colors
       highRed, highGreen, highBlue,
       loadRed, loadGreen, loadBlue;
   /**
    * True while the pointer is over the applet; labels and the notice are drawn only then.
    */
   boolean hovering = false;
   Image[] itemImages,           // icons and links
           embossedImages,
           shadowImages;
   Image bgImage;                // background image
   /**
    * A parameter value of "none", in any case, turns the background image off.
    */
   String bgImageName   = "none",  // background image
          imageNames[],           // arrays for icons and links
          labels[],
          urls[],
          targets[];
   boolean hasBackground = false;
   /**
    * Stay -1 until the background's size is known.
    */
   int bgWidth=-1, bgHeight=-1;
   int widths[], heights[],      // icon sizes
       appWidth, appHeight;      // applet size
   /**
    * Index of the highlighted icon, or -1 for none; drawScene draws it last so it sits on top.
    */
   int selected  = -1;           // selected icon
   int mouseX = 0, mouseY = 0;   // last mouse position
   int centerX, centerY;

   // runtime fields
   Thread animThread;           // animation thread
   Dimension appSize,           // copy of components and offscreen
             bufferSize;        // graphics and size 
   Image offscreen;
   Graphics offscreenGraphics;

   // fields for ring of icons
   int angle      = 0,          // current angle
       angleStep  = 1,          // ... and angle increment
       frameCounter = 0,        // counter for angle and radius change
       radius     = 100,        // current radius, ...
       radiusStep = 2,          // ... change in radius,
       minRadius  = 20,         // minimal and ...
       maxRadius  = 100,        // maximal radius
       itemX[], itemY[];        // icon locations

   /**
    * Set by run once images are loaded; until then update draws nothing.
    */
   boolean initialized = false;     // not initialized
   /**
    * Set during init; when false, the applet shows its notice and periodically opens a page.
    */
   boolean registered  = false;


   /************************ applet interface ************************/

   // critical methods
   public final void init() {
      super.init();
      // Runs first so that registered is known before any painting.
      checkRegistration();

      // get window size
      appSize   = size();
      appWidth  = size().width;
      appHeight = size().height;
      centerX   = appWidth /2;
      centerY   = appHeight/2;

      // getting parameters
      fps        = new Integer(getParameter("fps")).intValue();
      // Milliseconds per frame: 15 fps gives 66 ms, and fps of zero or below falls back to 100 ms.
      frameDelay = fps>0 ? 1000/fps : 100;
      bgImageName = getParameter("bgimage");
      hasBackground = true;
      if ( bgImageName.equalsIgnoreCase("none") ) hasBackground = false;
      int[] params;
       // Each color parameter holds three space-separated integers such as "255 128 0"; fewer than
       // three values throws ArrayIndexOutOfBoundsException here.
       params = parseIntList(getParameter("bgcolor"));
       bgRed   = params[0];
       bgGreen = params[1];
       bgBlue  = params[2];
       params = parseIntList(getParameter("highcolor"));
       highRed   = params[0];
       highGreen = params[1];
       highBlue  = params[2];
       params = parseIntList(getParameter("loadcolor"));
       loadRed   = params[0];
       loadGreen = params[1];
       loadBlue  = params[2];
       border     = new Integer(getParameter("border")).intValue();
       minRadius  = new Integer(getParameter("radmin")).intValue();
       maxRadius  = new Integer(getParameter("radmax")).intValue();
       // The ring starts midway, e.g. radmin 20 and radmax 100 give 60.
       radius     = (minRadius+maxRadius)/2;
       itemCount  = new Integer(getParameter("total")).intValue();
      // Every per-item array is indexed by the same i and sized by the total parameter.
      imageNames  = new String[itemCount];
      labels      = new String[itemCount];
      urls        = new String[itemCount];
      targets     = new String[itemCount];
      itemImages  = new Image[itemCount];
      embossedImages= new Image[itemCount];
      shadowImages = new Image[itemCount];
      widths      = new int[itemCount];
      heights     = new int[itemCount];
      itemX       = new int[itemCount];
      itemY       = new int[itemCount];
      String[] stringparameters;
      for ( int i=0; i<itemCount; i++ ) {
         // -1 marks an icon whose size is not yet known; it stays so if loading fails.
         widths[i]  = heights[i]  = -1;
         itemX[i]   = appWidth/2;
         itemY[i]   = appHeight/2;
         // Each menuN parameter holds label|image|url|target; empty fields are dropped by the
         // tokenizer and shift later fields, and fewer than four fields throws here.
         stringparameters = splitFields(getParameter("menu"+i));
         labels[i]      = stringparameters[0];
         imageNames[i]  = stringparameters[1];
         urls[i]        = stringparameters[2];
         targets[i]     = stringparameters[3];
      }
   }

   final String[] splitFields(String text) {
      // Consecutive delimiters collapse, so "a||b" yields two fields, not three.
      StringTokenizer tokens = new StringTokenizer(text,"|");
      String[] fields = new String[tokens.countTokens()];
      for ( int i=0; i<fields.length; i++ ) fields[i] = tokens.nextToken(); 
      return fields;
   }

   final int[] parseIntList(String text) {
      StringTokenizer tokens = new StringTokenizer(text," ");
      int[] values = new int[tokens.countTokens()];
      // A non-numeric token throws NumberFormatException out to the caller.
      for ( int i=0; i<values.length; i++ ) values[i] = Integer.parseInt(tokens.nextToken());
      return values;
   }

   public final void start() {
      // A new thread is made on each start; run loops only while it is the current animThread.
      animThread = new Thread(this);
      animThread.start();
   }

   public final void run() {
      // Loading happens once; after a stop and start, the new thread goes straight to the
      // animation loop.
      if ( !initialized ) {
         // loading the images
         Graphics g = getGraphics();
         g.setFont(new Font("Helvetica",Font.BOLD,12));
         for ( int i=0; i<itemCount; i++ ) { 
            // Draws the progress screen directly on the applet for each icon, since the offscreen
            // buffer is not used before initialized is set.
            g.setColor( new Color( loadRed, loadGreen, loadBlue ) );
            g.fillRect(0,0,appWidth,appHeight);
            g.setColor( Color.black );
            g.drawString("Loading \""+imageNames[i]+"\"...",2,2*12+3);
            itemImages[i] = getImage(getCodeBase(),imageNames[i]);
            // getWidth and getHeight return -1 until the image size is known, so this thread polls
            // every 20 ms until both are set, or the image fails to load and is left out.
            do {
               widths[i] = itemImages[i].getWidth(this);
               heights[i] = itemImages[i].getHeight(this);
               try { Thread.sleep(20); } catch ( Exception e ) { }
            } while ( (widths[i]<0 || heights[i]<0) && (checkImage(itemImages[i],this)&ERROR)==0 );
            // A failed icon keeps size -1 and null embossed and shadow images, which drawScene
            // checks before drawing.
            if ( widths[i]<0 || heights[i]<0 ) continue;
            showStatus("Image '"+imageNames[i]+"' ("+widths[i]+"x"+
                       heights[i]+") ready");
            // Embossing runs on this thread, so each icon's pixel grab and shading delay loading
            // of the next icon.
            EmbossedImage eim = new EmbossedImage(itemImages[i],widths[i],heights[i]);
            embossedImages[i] = eim.embossedImage;
            shadowImages[i] = eim.shadowImage;
            showStatus("Emboss image '"+imageNames[i]+"' ("+widths[i]+"x"+
                       heights[i]+") ready");
         }

         if ( hasBackground ) {
            g.setColor( new Color( loadRed, loadGreen, loadBlue ) );
            g.fillRect(0,0,appWidth,appHeight);
            g.setColor( Color.black );
            g.drawString("Loading background \""+bgImageName+"\"...",2,2*12+3);
            bgImage = getImage(getCodeBase(),bgImageName);
            do {
               bgWidth = bgImage.getWidth(this);
               bgHeight = bgImage.getHeight(this);
               try { Thread.sleep(50); } catch ( Exception e ) { }
            } while ( (bgWidth<0 || bgHeight<0) && (checkImage(bgImage,this)&ERROR)==0 );
            // A background that fails to load is dropped, and update fills with bgcolor instead.
            if ( bgWidth<0 || bgHeight<0 ) hasBackground = false;
         }
         if ( !registered ) showStatus("ImageMenuRing (C) menuvendor.example 2006");
          else showStatus("");
         initialized = true;
      }

      // t is the scheduled time of the next frame; advancing it by frameDelay, not from the
      // current time, keeps the average rate even when a frame runs long, and max(0, …) skips
      // sleeping when behind.
      long t = System.currentTimeMillis();
      System.gc();
      Graphics g = getGraphics();
      Date d;
      int repaintCount = 0;
      // main loop
      while ( Thread.currentThread() == animThread ) {
       // Requests a collection roughly every thousand frames.
       if ( repaintCount++ > 1000 ) {
          repaintCount = 0;
          System.gc();
       }
       paint(g);

       // using the sleep() method for frame delay
       try {
         t += frameDelay;
         Thread.sleep(Math.max(0,t-System.currentTimeMillis()));
       } catch ( InterruptedException e )    {
         // An interrupt ends the animation thread.
         break;
       }

       // move animation
       if ( frameCounter > 50 || frameCounter <= 0 ) {
          frameCounter = 0;
          radiusStep = (int)(10*Math.random()-5);
          angleStep  = (int)(10*Math.random()-5);
          if ( angleStep==0 ) angleStep = 1;
       }
       frameCounter++;
       // Adding 360 keeps the value non-negative before %, e.g. angle 2 with step -4 gives 358.
       angle = (angle+360+angleStep)%360;
       // Reverses the step when the next radius would leave minRadius..maxRadius, so the radius
       // bounces between the limits.
       if ( radius+radiusStep>maxRadius || radius+radiusStep<minRadius ) radiusStep = -radiusStep;
       radius += radiusStep;

       // When unregistered, each frame in the first two seconds of every tenth minute asks the
       // browser to open a page.
       if ( !registered ) {
        d = new Date();
        if ( (d.getMinutes() % 10 == 0) && (d.getSeconds() < 2) ) {
         try {
          URL url = new URL(getDocumentBase(),"http://www.menuvendor.example/cgi-bin/unregistered.cgi?p=ImageMenuRing");
          getAppletContext().showDocument(url);
         } catch ( Exception e ) {
          e.printStackTrace();
         }
        }
       }
      }
   }

   public final synchronized void stop() {
      // Clearing animThread ends run's loop; dropping the offscreen graphics makes update build a
      // new buffer.
      animThread = null;
      offscreen = null;
      offscreenGraphics = null;
   }

   public final synchronized void update(Graphics g) {
      if ( !initialized ) return;
      // Builds the buffer on first use or after stop, or when the applet size differs from the
      // size recorded for the buffer.
      if ( offscreenGraphics==null ||
           appWidth!=bufferSize.width || appHeight!=bufferSize.height ) {
         bufferSize = appSize;
         offscreen = createImage(appWidth,appHeight);
         offscreenGraphics = offscreen.getGraphics();
      }
      // With a background image, the tiles cover the buffer, so no fill is needed.
      if ( !hasBackground ) {
         offscreenGraphics.setColor(new Color(bgRed,bgGreen,bgBlue));
         offscreenGraphics.fillRect(0,0,appWidth,appHeight);
      }
      drawScene(offscreenGraphics);
      // Copies the finished frame in one step, so the screen never shows a partly drawn frame.
      g.drawImage(offscreen,0,0,null);
   }
   
   /**
    * For each character of key_text, finds the value whose sum with the current key character, mod
    * 36 in the 0-9A-Z alphabet, equals that character, and emits value in the same alphabet; the
    * key repeats cyclically. E.g. key char 'C' (12) and text char '5' give value 29, emitted as
    * 'T'.
    */
   private String keyedEncode(String key_text,String key) {
      String rs = "";
      int key_value=0;
      int key_length=key.length();
      char chr;
      int value;
      key_text = key_text.toUpperCase();
      key = key.toUpperCase();
      for (int key_pos=0,text_pos=0;text_pos<key_text.length();key_pos=((key_pos+1)%key_length)) {
       chr = key.charAt(key_pos);
       if ( chr>='0' && chr<='9' )
        key_value = chr - 48;
       else
       if ( chr>='A' && chr<='Z' )
        key_value = 10+(chr-65);
       chr = key_text.charAt(text_pos);
       for ( value=0; true; value++ ) {
        int cic = (value+key_value) % 36;
        if ( cic<10 ) chr=(char)(48+cic); else chr=(char)(65+(cic-10));
        if ( key_text.charAt(text_pos)==chr ) {
         if (value<10)
          rs += value;
         else
          rs += (char)(65+(value-10));
         break;
        }
       }
       text_pos++;
      }
      return rs;
   }
   
   private int digitSumTail(String text, int maxlength) {
      int sum = 0;
      int tim = 0; // digits/letters used
      for ( int i=text.length()-1; i>=0; i-- ) {
       if ( text.charAt(i)>='A' && text.charAt(i)<='Z' ) {
        sum += 10 + ( text.charAt(i) - 65 );
        tim++;       
       } else
       if ( text.charAt(i)>='0' && text.charAt(i)<='9' ) {
        sum += text.charAt(i) - 48;
        tim++;
       }
       if ( tim>=maxlength ) break;
      }
      return sum;
   }
   
   /**
    * Sets registered from the regcode parameter and the page's host, through a master-code match,
    * a host check using digitSumTail, or a 20-character code that keyedEncode turns into numeric
    * fields checked against each other and the host.
    */
   private void checkRegistration() {
      String masterCode;
      String code;
      String host;
      String c;
      masterCode = "";
      code  = getParameter("regcode").trim();
      host = getDocumentBase().getHost().toUpperCase();
      // Built-in master code (empty here)
      if ( masterCode.length()>5 && masterCode.compareTo(code)==0 )
       registered = true;
      // A simple protection
      else
      if ( digitSumTail(host, 12)==230 )
       registered = true;
      else
      // A more complex one
      if ( code.length() == 20) {
       int k_ver = 0;
       int nu_tim = 0;
       int nu_ver = 0;
       int nu_cod = 0;
       int host_code = 0;
       int nu_chk = 0;
       int host_ver = 0;
       c = keyedEncode(code,"ImageMenuRing");
       code = c;
       // The decoded code is read as six fixed-width decimal fields at offsets 0, 2, 5, 7, 10 and
       // 16; a non-digit in any field throws NumberFormatException out of init.
       k_ver = new Integer(c.substring(0, 2)).intValue();
       nu_tim = new Integer(c.substring(2, 5)).intValue();
       nu_ver = new Integer(c.substring(5, 7)).intValue();
       nu_cod = new Integer(c.substring(7, 10)).intValue();
       host_code = new Integer(c.substring(10, 16)).intValue();
       nu_chk = new Integer(c.substring(16, 20)).intValue();
       // The first field sets how many trailing host characters digitSumTail adds up.
       if (host.length()>0)
        host_ver = digitSumTail(host, k_ver);
       else
        nu_chk = 4444;
       if ( 732==nu_cod && nu_chk==((nu_cod*host_ver+4444)%10000) )
        registered = true;
      }
      // Prints the host and the code to standard output, the decoded form when the code had 20
      // characters.
      System.out.println("proginfo: "+host+" "+code);
   }

   // define mouse methods
   public final boolean mouseDown(Event ev, int xpoint, int ypoint) {
      mouseX = xpoint;
      mouseY = ypoint;
      selected = -1;
      for ( int i=0; i<itemCount; i++ )
         if ( xpoint>=itemX[i] && xpoint<=itemX[i]+widths[i]-1  &&
              ypoint>=itemY[i] && ypoint<=itemY[i]+heights[i]-1 ) {
            selected = i;
            showStatus(urls[selected]);
            try {
             URL url = new URL(getDocumentBase(),urls[selected]);
             getAppletContext().showDocument(url,targets[selected]);
            } catch ( Exception e ) {
             e.printStackTrace();
            }
            break;
         }
      // A click on empty space restores the status line.
      if ( selected<0 ) {
         if ( !registered ) showStatus("ImageMenuRing (C) menuvendor.example 2006");
          else showStatus("");
      }
      return true;
   }

   /**
    * Unlike mouseDown, a move over empty space keeps the previous selection, so the last icon
    * touched stays highlighted until the pointer leaves.
    */
   public final boolean mouseMove(Event ev, int xpoint, int ypoint) {
      mouseX = xpoint; mouseY = ypoint;
      for ( int i=0; i<itemCount; i++ )
        if ( xpoint>=itemX[i] && xpoint<=itemX[i]+widths[i]-1  &&
             ypoint>=itemY[i] && ypoint<=itemY[i]+heights[i]-1 ) {
           selected = i;
           showStatus(urls[selected]);
           break;
        }
      hovering = true;
      return true;
   }

   /**
    * Shifts the selected icon by the pointer's movement, but drawScene recomputes every position
    * each frame, so the shift lasts only until the next paint.
    */
   public final boolean mouseDrag(Event ev, int xpoint, int ypoint) {
      if ( selected>=0 ) {
         itemX[selected] += xpoint-mouseX;
         itemY[selected] += ypoint-mouseY;
      }
      mouseX = xpoint; mouseY = ypoint;
      return true;
   }

   /**
    * Clearing selection and hover stops drawScene from drawing labels, embossed icons and the
    * notice.
    */
   public final boolean mouseExit(Event ev, int xpoint, int ypoint) {
      if ( !registered ) showStatus("ImageMenuRing (C) menuvendor.example 2006");
       else showStatus("");
      selected = -1;
      hovering = false;
      return true;
   }
   // end of general mouse methods


   // redefine paint method
   public final void paint(Graphics g) {
      // Routing paint through update makes both system repaints and the animation loop draw
      // through the offscreen buffer.
      update(g);
   }

   // return size
   public final Dimension preferredSize() {
      return new Dimension(appWidth,appHeight);
   }


   /************************ graphics and animation ************************/

   public final void drawScene(Graphics g) {
      // background image
      if ( hasBackground && bgImage!=null ) {
       // Tiles the background from the top-left corner in steps of the loaded image size.
       for ( int y=0; y<appHeight-1; y=y+bgHeight )
        for ( int x=0; x<appWidth-1; x=x+bgWidth )
         g.drawImage(bgImage, x, y, this);
      }
      // circle
      g.setColor(new Color(255-bgRed, 255-bgGreen, 255-bgBlue));
      // Draws two concentric rings 2 px apart and an 8 px circle at the center, in the inverse of
      // bgcolor.
      g.drawOval(centerX-radius,centerY-radius,2*radius,2*radius);
      g.drawOval(centerX-radius+2,centerY-radius+2,2*radius-4,2*radius-4);
      g.drawOval(centerX-4,centerY-4,8,8);
      // compute positions of icons
      for ( int i=0; i<itemCount; i++ ) {
         // Spaces icons evenly around the ring and adds the ring angle, e.g. 4 icons at angle 90
         // put icon 1 at (2/4+90/180)π = π, left of center.
         float iAngle = ((2*i)/(float)itemCount+(angle)/180f)*3.14159f;
         // Subtracting half the icon's size centers it on its ring point; screen y grows downward.
         itemX[i] = (int)(radius*Math.cos(iAngle)+centerX-widths[i] /2);
         itemY[i] = (int)(radius*Math.sin(iAngle)+centerY-heights[i]/2);
         // The selected icon is skipped here and drawn after the loop so that it lands on top.
         if ( selected!=i ) {
              // draw icon
              g.setColor(new Color(255-bgRed, 255-bgGreen, 255-bgBlue));
              g.setFont(new Font("Helvetica",Font.BOLD,12));
              g.drawLine(itemX[i]+widths[i]/2,itemY[i]+heights[i]/2,centerX,centerY); 
              // draw shadow image
              if ( shadowImages[i] != null ) g.drawImage(shadowImages[i],itemX[i]+10,itemY[i]+10,this);
              g.setColor(new Color(255-bgRed, 255-bgGreen, 255-bgBlue));
              // The label is drawn four times, offset by one pixel, in the inverse color, then
              // once in bgcolor, giving outlined text.
              if ( hovering ) {
               g.drawString(labels[i],itemX[i]+widths[i]+7,itemY[i]+heights[i]/2-1);
               g.drawString(labels[i],itemX[i]+widths[i]+7,itemY[i]+heights[i]/2+1);
               g.drawString(labels[i],itemX[i]+widths[i]+6,itemY[i]+heights[i]/2);
               g.drawString(labels[i],itemX[i]+widths[i]+8,itemY[i]+heights[i]/2);
               g.setColor(new Color(bgRed, bgGreen, bgBlue));
               g.drawString(labels[i],itemX[i]+widths[i]+7,itemY[i]+heights[i]/2);
              }
              // While any icon is selected, every other icon shows its embossed version; otherwise
              // the originals are shown.
              if ( selected>=0 && embossedImages[i] != null )
               g.drawImage(embossedImages[i],itemX[i],itemY[i],this);
              else
              if ( itemImages[i] != null )
               g.drawImage(itemImages[i],itemX[i],itemY[i],this);
         }
      }
      // Redraws the selected icon on top with its connector, shadow and a label outlined in the
      // inverse of highcolor and filled with highcolor.
      if ( selected>=0 ) { // draw last 'selected' image
              g.setColor(new Color(255-highRed, 255-highGreen, 255-highBlue));
              g.setFont(new Font("Helvetica",Font.BOLD,12));
              g.drawLine(itemX[selected]+widths[selected]/2,itemY[selected]+heights[selected]/2,centerX,centerY); 
             if ( shadowImages[selected] != null ) g.drawImage(shadowImages[selected],itemX[selected]+10,itemY[selected]+10,this);
              g.drawString(labels[selected],itemX[selected]+widths[selected]+7,itemY[selected]+heights[selected]/2-1);
              g.drawString(labels[selected],itemX[selected]+widths[selected]+7,itemY[selected]+heights[selected]/2+1);
              g.drawString(labels[selected],itemX[selected]+widths[selected]+6,itemY[selected]+heights[selected]/2);
              g.drawString(labels[selected],itemX[selected]+widths[selected]+8,itemY[selected]+heights[selected]/2);
              g.setColor(new Color(highRed, highGreen, highBlue));
              g.drawString(labels[selected],itemX[selected]+widths[selected]+7,itemY[selected]+heights[selected]/2);
              if ( itemImages[selected] != null )
                g.drawImage(itemImages[selected],itemX[selected],itemY[selected],this);
      }
      
      // Draws border nested 3D rectangles, shrinking one pixel per step, raised up to index
      // (border+1)/2 and sunk after that; border 3 gives all three raised, and border 4 sinks only
      // the innermost.
      if ( border!=0 ) {
         g.setColor(new Color(128,128,128));
         for ( int i=0; i<border; i++ )
             if ( i<=(border+1)/2 )
                g.draw3DRect(i,i,appWidth-1-i*2,appHeight-1-i*2,true);
             else
                g.draw3DRect(i,i,appWidth-1-i*2,appHeight-1-i*2,false);
      }

      // Right-aligns the notice near the top inside the border, with a one-pixel black outline
      // around cyan text.
      if ( !registered && hovering ) {
       g.setFont(new Font("Helvetica",Font.BOLD,11));
       String reg = "ImageMenuRing (C) menuvendor.example 2006";
       int ry = 18-2+border;
       int rx = appWidth-g.getFontMetrics().stringWidth(reg)-4-border;
       g.setColor( Color.black );
       g.drawString(reg,rx,ry-1);
       g.drawString(reg,rx,ry+1);
       g.drawString(reg,rx-1,ry);
       g.drawString(reg,rx+1,ry);
       g.setColor( Color.cyan );
       g.drawString(reg,rx,ry);
      }
   }  // end of drawScene method

}  // main applet class
