import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Test helper: MapaMidlet2 in MicroEmulator's headless device, started behind startApp's origin
 * check, driven through the program's own entry points as a user drives it.
 */
public class Phone {
    public final MapaMidlet2 midlet = new MapaMidlet2();
    public final RoutePlanner map;

    public Phone() throws Exception {
        // What startApp does once its check of MIDlet-Jar-URL has passed.
        midlet.display = Display.getDisplay(midlet);
        map = midlet.plansza = new RoutePlanner(midlet.display, midlet);
        map.busy = true;
        midlet.signImage = Image.createImage("/znak.png");
        midlet.emptyImg = Image.createImage("/pus.png");
        midlet.doneImg = Image.createImage("/v.png");
        for (int r = 1; r < 10; r++) {
            midlet.ikona[r] = midlet.emptyImg;
        }
        midlet.ikona[1] = Image.createImage("/m.png");
        midlet.ikona[2] = Image.createImage("/pi.png");
        midlet.ikona[11] = Image.createImage("/q.png");
        midlet.ikona[12] = Image.createImage("/i.png");
        midlet.ikona[13] = Image.createImage("/x.png");
        midlet.display.setCurrent(map);
        map.showBigTowns = true;
        midlet.ikona[3] = midlet.doneImg;
        map.initData();
        map.busy = false;
        map.repaint();
    }

    static {
        Headless.main(new String[0]);
    }

    /** Waits, as a user does, until the display has handled every change asked of it. */
    public void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        midlet.display.callSerially(done::countDown);
        done.await(2, TimeUnit.SECONDS);
    }

    public Displayable shown() throws InterruptedException {
        settle();
        return midlet.display.getCurrent();
    }

    public String alertText() throws InterruptedException {
        return ((Alert) shown()).getString();
    }

    /** "M e n u" on the map, then the item. */
    public void menu(int item) throws InterruptedException {
        map.commandAction(map.menuCommand, map);
        pick(item);
    }

    public void pick(int row) throws InterruptedException {
        settle();
        midlet.lista.setSelectedIndex(row, true);
        midlet.commandAction(List.SELECT_COMMAND, midlet.lista);
    }

    public void back() throws InterruptedException {
        settle();
        midlet.commandAction(midlet.backCommand, midlet.lista);
    }

    /** On a letter list: the town's first letter, then the town. */
    public void town(String name) throws InterruptedException {
        pick(new String(midlet.letters).indexOf(name.charAt(0)));
        for (int row = 0; row < midlet.lista.size(); row++) {
            if (midlet.lista.getString(row).equals(name)) {
                pick(row);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** "Najkrótsza trasa" from one town to another, waiting for the route's worker. */
    public void route(String from, String to) throws InterruptedException {
        menu(2);
        town(from);
        town(to);
        midlet.worker.join();
    }

    public boolean hasCommand(Displayable d, Command c) throws Exception {
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector) commands.invoke(d)).contains(c);
    }

    /** The map as one paint draws it. */
    public int[] paint() {
        Image img = Image.createImage(map.getWidth(), map.getHeight());
        map.paint(img.getGraphics());
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** The colour painted at a map point. */
    public int colourAt(int[] painted, int x, int y) {
        return painted[map.toScreenY(y) * map.getWidth() + map.toScreenX(x)];
    }

    public MapNode step(int i) {
        return (MapNode) map.routeSteps.elementAt(i);
    }

    public MapNode lastStep() {
        return step(map.routeSteps.size() - 1);
    }
}
