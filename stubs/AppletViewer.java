/* Stand-in for the applet's host. A browser's applet plug-in or the JDK's appletviewer
 * would do this part; neither runs here, so this small host reads the page's <applet> tag
 * and its <param>s, runs the applet in a Frame with a status line, and answers the
 * applet's stub and context calls. showDocument only prints, as no browser is here.
 *
 * Usage: java -cp target/classes:target/test-classes AppletViewer web/PicBreakout.html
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
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
    URL page;
    String code;
    int width, height;
    // param names are kept in lower case, as browsers match them without regard to case
    Map<String, String> params = new HashMap<String, String>();
    Map<String, InputStream> streams = new HashMap<String, InputStream>();
    Applet applet;
    Label status = new Label();
    boolean active = false;

    public static void main(String args[]) throws Exception {
        final AppletViewer viewer = new AppletViewer(new File(args[0]).toURI().toURL());
        viewer.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.close();
                System.exit(0);
            }
        });
        viewer.open();
    }

    /** read the page's applet tag and its params
     */
    public AppletViewer(URL page) throws Exception {
        this.page = page;
        Reader reader = new InputStreamReader(page.openStream(), "UTF-8");
        new ParserDelegator().parse(reader, new HTMLEditorKit.ParserCallback() {
            public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                handleSimpleTag(t, a, pos);
            }
            public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
                if (t == HTML.Tag.APPLET) {
                    code = (String) a.getAttribute(HTML.Attribute.CODE);
                    width = Integer.parseInt((String) a.getAttribute(HTML.Attribute.WIDTH));
                    height = Integer.parseInt((String) a.getAttribute(HTML.Attribute.HEIGHT));
                } else if (t == HTML.Tag.PARAM) {
                    String name = (String) a.getAttribute(HTML.Attribute.NAME);
                    params.put(name.toLowerCase(), (String) a.getAttribute(HTML.Attribute.VALUE));
                }
            }
        }, true);
        reader.close();
        setTitle(page.toString());
    }

    /** create the applet, init it, then show it and start it
     */
    public void open() throws Exception {
        String name = code.endsWith(".class") ? code.substring(0, code.length() - 6) : code;
        applet = (Applet) Class.forName(name).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setSize(width, height);
        applet.init();
        add(applet, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        pack();
        setVisible(true);
        applet.start();
        active = true;
    }

    public void close() {
        active = false;
        applet.stop();
        applet.destroy();
        dispose();
    }

    // AppletStub

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        // The code base is the page itself here, whereas a browser gives the directory the
        // applet's classes come from.
        return page;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * This does nothing here, whereas the JDK's appletviewer resizes its window.
     */
    public void appletResize(int width, int height) {
    }

    // AppletContext

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        // This is always null here, whereas a browser returns the page's applet of that name.
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String text) {
        status.setText(text);
    }

    public void setStream(String key, InputStream stream) {
        streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return streams.keySet().iterator();
    }
}
