/*
 * Stand-in for the web browser's Java plug-in, the host that loads an applet. No plug-in that
 * runs on Java 17 is served, so this plain viewer reads a page, hosts its first applet in a
 * window the way a browser does and prints what the applet asks of the browser: status lines and
 * the documents it wants shown (there is no browser here to open them, and nothing is fetched).
 * It is not part of the product.
 *
 *    java -cp target/classes AppletViewer PAGE
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {

   static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet", Pattern.CASE_INSENSITIVE|Pattern.DOTALL),
                        PARAM  = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE),
                        ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

   Applet applet;
   URL documentBase, codeBase;
   Map<String,String> parameters = new HashMap<String,String>();   // names in lower case
   Label statusLine = new Label();
   boolean active = false;

   public static void main(String[] args) throws Exception {
      open(args[0]);
   }

   /**
    * Reads the page, creates the applet its first applet tag names and starts it in a window:
    * setStub, the tag's size, init, window shown, start.
    */
   public static AppletViewer open(String page) throws Exception {
      File file = new File(page).getAbsoluteFile();
      Matcher tag = APPLET.matcher(new String(Files.readAllBytes(file.toPath()),"UTF-8"));
      if ( !tag.find() ) throw new IllegalArgumentException("no applet tag in "+page);
      Map<String,String> attributes = attributes(tag.group(1));
      AppletViewer viewer = new AppletViewer();
      viewer.documentBase = file.toURI().toURL();
      String codebase = attributes.get("codebase");
      viewer.codeBase = new URL(viewer.documentBase, codebase==null ? "." : codebase.endsWith("/") ? codebase : codebase+"/");
      Matcher param = PARAM.matcher(tag.group(2));
      while ( param.find() ) {
         Map<String,String> p = attributes(param.group(1));
         if ( p.containsKey("name") ) viewer.parameters.put(p.get("name").toLowerCase(),p.get("value"));
      }
      String code = attributes.get("code").replaceFirst("\\.class$","");
      Applet applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
      viewer.host(applet,Integer.parseInt(attributes.get("width")),Integer.parseInt(attributes.get("height")));
      return viewer;
   }

   static Map<String,String> attributes(String text) {
      Map<String,String> attributes = new HashMap<String,String>();
      Matcher m = ATTRIBUTE.matcher(text);
      while ( m.find() )
         attributes.put(m.group(1).toLowerCase(), m.group(2)!=null ? m.group(2) : m.group(3)!=null ? m.group(3) : m.group(4));
      return attributes;
   }

   void host(Applet applet, int width, int height) {
      this.applet = applet;
      setTitle(documentBase.toString());
      applet.setStub(this);
      applet.setSize(width,height);
      applet.init();
      add(applet,BorderLayout.CENTER);
      add(statusLine,BorderLayout.SOUTH);
      pack();
      addWindowListener(new WindowAdapter() {
         public void windowIconified(WindowEvent e)   { stopApplet(); }
         public void windowDeiconified(WindowEvent e) { startApplet(); }
         public void windowClosing(WindowEvent e) {
            stopApplet();
            AppletViewer.this.applet.destroy();
            dispose();
            System.exit(0);
         }
      });
      setVisible(true);
      startApplet();
   }

   void startApplet() { active = true; applet.start(); }
   void stopApplet()  { active = false; applet.stop(); }

   /************************ AppletStub ************************/

   public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
   public URL getDocumentBase() { return documentBase; }
   public URL getCodeBase() { return codeBase; }
   public boolean isActive() { return active; }
   public AppletContext getAppletContext() { return this; }
   // The page fixes the applet's size, as a browser's does.
   public void appletResize(int width, int height) { }

   /************************ AppletContext ************************/

   public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

   public void showStatus(String status) {
      statusLine.setText(status);
      System.out.println("status: "+status);
   }

   public void showDocument(URL url) { showDocument(url,"_self"); }

   public void showDocument(URL url, String target) {
      System.out.println("showDocument: "+url+" "+target);
   }

   public AudioClip getAudioClip(URL url) { return null; }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
   public void setStream(String key, InputStream stream) { }
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
