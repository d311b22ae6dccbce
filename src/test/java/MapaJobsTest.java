/*
 * Drives the map program end to end through the Phone helper. Each test starts a fresh Phone and
 * acts as a user would: key presses on the map canvas, menu items, list picks, town choices or a
 * whole route. It then checks the screen shown, fields of the map and midlet, menu labels and tick
 * icons, or the pixels of one paint. Pixel checks read map points through colourAt, which converts
 * them with the map's current zoom and offsets, so a test that moves or zooms the map changes
 * which pixel a point lands on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of ../shared/JOBS.md, each through the program's own entry points. */
public class MapaJobsTest {
    /**
     * Plain 24-bit RGB values; Phone.paint masks every pixel with 0xffffff, so these compare
     * without regard to the alpha byte.
     */
    static final int BACKGROUND = 0xffffee, BLACK = 0, RED = 0xff0000;

    @Test
    public void startShowsOutlineAndBiggestTowns() throws Exception {
        Phone p = new Phone();
        assertSame(p.map, p.shown());
        assertTrue(p.map.showBigTowns);
        // Row 3 of the menu carries the tick because the big-towns layer starts on.
        assertSame(p.midlet.doneImg, p.midlet.ikona[3]);
        int[] painted = p.paint();
        assertEquals(BLACK, p.colourAt(painted, p.map.outlineX, p.map.outlineY));
        assertEquals("Warszawa", BLACK, p.colourAt(painted, 585, 367));
        // Point 761,247 must stay the background colour, showing that the starting layer set draws
        // some towns and not others.
        assertEquals("Białystok is big, not biggest", BACKGROUND, p.colourAt(painted, 761, 247));
        p.map.busy = true;
        painted = p.paint();
        boolean waitText = false;
        // Starts at the first pixel of the row 15 above the bottom, since the array is row-major
        // with getWidth pixels per row; any black pixel in that strip counts as the wait text.
        for (int i = (p.map.getHeight() - 15) * p.map.getWidth(); i < painted.length; i++) {
            waitText |= painted[i] == BLACK;
        }
        assertTrue("Chwileczkę... while busy", waitText);
    }

    @Test
    public void arrowsPanUntilTheMapEdge() throws Exception {
        Phone p = new Phone();
        p.map.currentZoom = 4;
        // Zoom 4 with the view at the origin gives a known start for the step sizes checked below.
        p.map.offsetX = p.map.offsetY = 0;
        p.map.keyPressed(p.map.getKeyCode(Canvas.RIGHT));
        // One RIGHT press moves the view 10 map units.
        assertEquals(10, p.map.offsetX);
        // Fifty LEFT and UP presses would carry the view hundreds of units past the origin if each
        // moved as far as RIGHT did; the bounds below show panning stops in a band 10 wide, near
        // -20 across and -15 down.
        for (int i = 0; i < 50; i++) {
            p.map.keyPressed(p.map.getKeyCode(Canvas.LEFT));
            p.map.keyPressed(p.map.getKeyCode(Canvas.UP));
        }
        assertTrue(p.map.offsetX <= -20 && p.map.offsetX > -30);
        assertTrue(p.map.offsetY <= -15 && p.map.offsetY > -25);
    }

    @Test
    public void zoomModeZoomsAroundTheCentreFromOneTo36() throws Exception {
        Phone p = new Phone();
        // The # key switches the arrows to zooming, and the first menu item then offers the way
        // back to panning.
        p.map.keyPressed(Canvas.KEY_POUND);
        assertEquals("Przesuwanie", p.midlet.menuItem[0]);
        // Map x under the screen centre: half the width plus the offset, scaled by 15 over the
        // zoom. It must stay put, within 1 for integer division, when UP raises the zoom to 3.
        int centreX = (p.map.getWidth() / 2 + p.map.offsetX) * 15 / p.map.currentZoom;
        p.map.keyPressed(p.map.getKeyCode(Canvas.UP));
        assertEquals(3, p.map.currentZoom);
        assertEquals(centreX, (p.map.getWidth() / 2 + p.map.offsetX) * 15 / 3, 1);
        // Forty presses each way exceed the range, so the zoom must clamp at 36 going up and at 1
        // going down.
        for (int i = 0; i < 40; i++) {
            p.map.keyPressed(p.map.getKeyCode(Canvas.UP));
        }
        assertEquals(36, p.map.currentZoom);
        for (int i = 0; i < 40; i++) {
            p.map.keyPressed(p.map.getKeyCode(Canvas.DOWN));
        }
        assertEquals(1, p.map.currentZoom);
        // Menu item 0 toggles zoom mode and swaps its own label each time.
        p.menu(0);
        assertFalse(p.map.zoomMode);
        assertEquals("Lupa", p.midlet.menuItem[0]);
        p.menu(0);
        assertTrue(p.map.zoomMode);
        assertEquals("Przesuwanie", p.midlet.menuItem[0]);
    }

    /**
     * Layer flags in the order of menu items 3, 4, 5, 6, 8 and 9 as used by the toggle test.
     */
    static boolean[] layers(RoutePlanner m) {
        return new boolean[] {m.showBigTowns, m.showMediumTowns, m.showMainRoads, m.showOtherRoads, m.showRivers, m.showBorders};
    }

    @Test
    public void menuItemsToggleEachLayerAndItsTick() throws Exception {
        Phone p = new Phone();
        // River and border data are not loaded at start; after the layers have been toggled they,
        // and the lake data, must be loaded.
        assertNull(p.map.riverDeltas);
        assertNull(p.map.borderDeltas);
        int[] items = {3, 4, 5, 6, 8, 9};
        for (int k = 0; k < items.length; k++) {
            boolean on = layers(p.map)[k];
            int[] before = p.paint();
            p.menu(items[k]);
            assertEquals(!on, layers(p.map)[k]);
            assertSame(on ? p.midlet.emptyImg : p.midlet.doneImg, p.midlet.ikona[items[k]]);
            assertSame(p.map, p.shown());
            // Each toggle must change at least one pixel, and a second call of the same item must
            // restore the flag.
            assertFalse("item " + items[k] + " changes the map", Arrays.equals(before, p.paint()));
            p.menu(items[k]);
            assertEquals(on, layers(p.map)[k]);
        }
        assertNotNull(p.map.riverDeltas);
        assertNotNull(p.map.lakeDeltas);
        assertNotNull(p.map.borderDeltas);
        // With every flag back at its start value, item 6 then item 7 must leave both road layers
        // on with ticks on rows 5, 6 and 7; a second item 7 clears both roads and row 5's tick.
        p.menu(6);
        p.menu(7);
        assertTrue(p.map.showMainRoads && p.map.showOtherRoads);
        assertSame(p.midlet.doneImg, p.midlet.ikona[5]);
        assertSame(p.midlet.doneImg, p.midlet.ikona[6]);
        assertSame(p.midlet.doneImg, p.midlet.ikona[7]);
        p.menu(7);
        assertFalse(p.map.showMainRoads || p.map.showOtherRoads);
        assertSame(p.midlet.emptyImg, p.midlet.ikona[5]);
    }

    @Test
    public void roadNumbersShowPastZoom22() throws Exception {
        Phone p = new Phone();
        // Item 5 toggles the main-road layer before the road-number checks.
        p.menu(5);
        for (int zoom = 22; zoom <= 23; zoom++) {
            p.map.currentZoom = zoom;
            // Centres the view on map point 585,367. toFixedScaled divides by 15, so at zoom 22
            // the point lies at 22*585/15 = 858 and at zoom 23 at 897, less half the screen size.
            p.map.offsetX = p.map.toFixedScaled(zoom * 585, 15) - p.map.getWidth() / 2;
            p.map.offsetY = p.map.toFixedScaled(zoom * 367, 15) - p.map.getHeight() / 2;
            int[] painted = p.paint();
            // A second paint with every road number set to 99 shows whether numbers are drawn.
            // Equal pixels at zoom 22 mean they are not; unequal pixels at 23 mean they are. The
            // saved array is put back afterwards.
            byte[] numbers = p.map.roadNumbers.clone();
            Arrays.fill(p.map.roadNumbers, (byte) 99);
            boolean same = Arrays.equals(painted, p.paint());
            p.map.roadNumbers = numbers;
            assertEquals("numbers drawn at zoom " + zoom, zoom <= 22, same);
        }
    }

    @Test
    public void showTownMarksTheChosenTown() throws Exception {
        Phone p = new Phone();
        // Zoom 9 is set so that choosing the town can be seen resetting it to 2.
        p.map.currentZoom = 9;
        p.menu(1);
        // Row 22 of the letter list opens the W towns; row 3 of those is then chosen.
        p.pick(22);
        assertEquals(Arrays.asList("Warszawa", "Wrocław", "Władysławowo", "Włocławek"), rows(p));
        p.pick(3);
        assertSame(p.map, p.shown());
        assertTrue(p.map.showLabel);
        assertEquals("Włocławek", p.map.infoText);
        // The label sits at the town's map point, and the zoom drops to 2.
        assertEquals(426, p.map.labelX);
        assertEquals(311, p.map.labelY);
        assertEquals(2, p.map.currentZoom);
    }

    /**
     * Copies the current list's row texts in order so one equality check covers them all.
     */
    static java.util.List<String> rows(Phone p) {
        String[] rows = new String[p.midlet.lista.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = p.midlet.lista.getString(i);
        }
        return Arrays.asList(rows);
    }

    @Test
    public void shortestRouteIsDrawnBetweenTheTwoTowns() throws Exception {
        Phone p = new Phone();
        // Phone.route picks both towns and joins the worker thread, so the route is complete
        // before the checks run.
        p.route("Kraków", "Lublin");
        assertSame(p.map, p.shown());
        assertFalse(p.map.busy);
        assertTrue(p.map.routeShown);
        assertEquals("Opis Trasy", p.midlet.menuItem[14]);
        assertEquals("Kraków", p.step(0).name);
        assertEquals(497, p.step(0).posX);
        assertEquals(655, p.step(0).posY);
        assertEquals("Lublin", p.lastStep().name);
        assertEquals(713, p.lastStep().posX);
        assertEquals(497, p.lastStep().posY);
        int[] painted = p.paint();
        // The integer midpoint of the first two steps must lie on the red route line.
        assertEquals(RED, p.colourAt(painted, (p.step(0).posX + p.step(1).posX) / 2, (p.step(0).posY + p.step(1).posY) / 2));
    }

    @Test
    public void sameTownTwiceIsRefusedAndRouteModeResets() throws Exception {
        Phone p = new Phone();
        // Item 2 starts route mode. Choosing the start town again as the destination must be
        // refused and must undo the whole selection.
        p.menu(2);
        p.town("Kraków");
        p.town("Kraków");
        assertEquals("NIE MOŻESZ WYBRAĆ TEGO SAMEGO", p.alertText());
        assertNull(p.midlet.worker);
        assertFalse(p.midlet.przejscie);
        assertNull(p.map.startName);
        assertEquals("", p.midlet.menuItem[14]);
    }

    @Test
    public void routeDescriptionListsRoadsPlacesAndKilometres() throws Exception {
        Phone p = new Phone();
        p.route("Warszawa", "Hel");
        p.menu(14);
        // The two legs, 302 and 85 km, add up to the stated total of 387.
        assertEquals("( orientacyjny przebieg trasy )\n\n>>> WARSZAWA \nRuszasz drogą numer 7, mijasz: Elbląg - odcinek: 302 km \n"
                + "--> Gdańsk: zjedź tu na drogę nr 216, mijasz: Gdynia, Puck, Władysławowo, Jastarnia - odcinek liczy: 85 km.\n"
                + ">><< HEL - Twój cel!\n\nŁączna długość trasy: ok. 387 km.", p.alertText());
    }

    @Test
    public void clearDropsLabelRouteAndLayers() throws Exception {
        Phone p = new Phone();
        p.menu(1);
        p.town("Hel");
        p.route("Warszawa", "Hel");
        p.menu(5);
        p.menu(8);
        // Zoom 12 lets the clear be seen returning it to 2. Item 10 must drop the label, the route
        // and every layer, and empty the ticks on rows 3 to 9.
        p.map.currentZoom = 12;
        p.menu(10);
        assertSame(p.map, p.shown());
        assertFalse(p.map.showLabel);
        assertFalse(p.map.routeShown);
        assertNull(p.map.startName);
        assertArrayEquals(new boolean[6], layers(p.map));
        for (int r = 3; r < 10; r++) {
            assertSame(p.midlet.emptyImg, p.midlet.ikona[r]);
        }
        assertEquals("", p.midlet.menuItem[14]);
        assertEquals(2, p.map.currentZoom);
    }

    @Test
    public void helpShowsThePomocTextsFromMenuAndMap() throws Exception {
        Phone p = new Phone();
        // Help is reached both from the map's own command and from menu item 11, and both must
        // give the same text.
        p.map.commandAction(p.map.helpCommand, p.map);
        String help = p.alertText();
        assertTrue(help, help.startsWith("Strzałki przesuwają mapę.\n\nKlawisz # albo Lupa"));
        assertEquals("POMOC", p.shown().getTitle());
        p.menu(11);
        assertEquals(help, p.alertText());
    }

    @Test
    public void infoShowsTheInfoTextsWithTheMaker() throws Exception {
        Phone p = new Phone();
        // Item 12 must show the info alert with its fixed text and title.
        p.menu(12);
        assertEquals("Mapa drogowa\n© mapapps\n------\nPrzykładowa mapa: główne miasta, drogi krajowe i wojewódzkie.", p.alertText());
        assertEquals("INFO", p.shown().getTitle());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone p = new Phone();
        // The MIDlet context exists while the midlet runs and must be gone once item 13 has ended
        // it.
        assertNotNull(MIDletBridge.getMIDletContext(p.midlet));
        p.menu(13);
        assertNull(MIDletBridge.getMIDletContext(p.midlet));
    }

    @Test
    public void backOnEveryListReturnsToTheMapWithNothingChosen() throws Exception {
        Phone p = new Phone();
        // Back is checked in three places: on the letter list, on a letter's town list, and midway
        // through a route. Each time the map must return with no label, letter, worker, route or
        // start town left.
        p.menu(1);
        assertTrue(p.hasCommand(p.midlet.lista, p.midlet.backCommand));
        p.back();
        assertSame(p.map, p.shown());
        p.menu(1);
        p.pick(0);
        assertTrue(p.hasCommand(p.midlet.lista, p.midlet.backCommand));
        p.back();
        assertSame(p.map, p.shown());
        assertFalse(p.map.showLabel);
        assertFalse(p.midlet.letterChosen);

        p.menu(2);
        assertTrue(p.hasCommand(p.midlet.lista, p.midlet.backCommand));
        p.town("Warszawa");
        // Row 7 opens the destination's letter list, so back is pressed with the route half
        // chosen.
        p.pick(7);
        p.back();
        assertSame(p.map, p.shown());
        assertNull(p.midlet.worker);
        assertFalse(p.map.routeShown);
        assertFalse(p.midlet.przejscie);
        assertNull(p.map.startName);
    }
}
