/*
 * Runs a MIDP map application on top of a RoutePlanner canvas. startApp builds the canvas, loads
 * icons and data, and commandAction handles choices from the lists built by showList. The main
 * menu toggles map layers on plansza and keeps the tick icons in ikona in step. City search goes
 * from a letter list to a name list built by loadCitiesByLetter from two packed byte tables, then
 * to handleCitySelection, which maps the row back to a node id. In route mode these steps run
 * twice, for start and end, before a worker thread computes the route through run.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class MapaMidlet2 extends MIDlet implements CommandListener, Runnable {

    /**
     * Row order of the letter list; chooseLetter turns a row index into the first byte that stored
     * names start with, and rows 12, 19 and 24 are the three letters outside ASCII.
     */
    public char[] letters = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', (char) 321, 'M', 'N', 'O',
        'P', 'R', 'S', (char) 346, 'T', 'U', 'W', 'Z', (char) 379
    };
    /**
     * Where names starting with the chosen letter sit: firstByA and lastByA bound the run in the
     * alt table, firstByB is the first hit in the main table, and -1 means none.
     */
    public int firstByA = -1, lastByA = -1, firstByB = -1;
    public boolean getName = false;
    /**
     * Menu rows in the order commandAction's switch expects; row 0's label names the mode a choice
     * switches to, and row 14 stays empty until a route is being planned.
     */
    public String menuItem[] = {"Lupa", "Pokaż miasto", "Najkrótsza trasa", "Miasta: duże", "Miasta: średnie", "Drogi: główne", "Drogi: inne", "Drogi: wszystkie", "Rzeki i jeziora", "Granice województw", "   WYCZYŚĆ", "Pomoc", "Informacje", "Koniec", ""};
    public Command backCommand = new Command("Wróć", Command.CANCEL, 1);
    public Image emptyImg, doneImg;
    /**
     * One icon per menu row, passed to the menu List; rows 3 to 9 hold emptyImg or doneImg as
     * ticks for the layer toggles.
     */
    public Image[] ikona;

    static {
        System.gc();
    }

    public MapaMidlet2() {
        // Sized from menuItem so each menu row, 15 in all, has an icon slot.
        ikona = new Image[menuItem.length];
    }

    public Display display;
    /**
     * przejscie marks route mode; chooseStart and getType record that the letter for the start or
     * the end city has been picked, so the next list choice is read as a city name.
     */
    public boolean przejscie = false, chooseStart = false, getType = false;
    /**
     * Plays the role of chooseStart for single-city search outside route mode.
     */
    public boolean letterChosen = false;
    public RoutePlanner plansza;
    /**
     * Names shown in the city list, in the row order that handleCitySelection decodes.
     */
    public String tabWiersz[];
    public int index = -1;
    /**
     * Scratch buffer for loadCitiesByLetter, emptied before it returns.
     */
    public Vector tempVector = new Vector();
    public Thread worker;

    public void commandAction(Command cmd, Displayable d) {
        int g = 0;
        // The cast assumes d is a List built by showList.
        int y = ((List) d).getSelectedIndex();
        System.gc();
        // getName marks the main menu, where y indexes menuItem; it is cleared at once so the next
        // list is treated as a letter or city list.
        if (getName) {
            getName = false;
            switch (y) {
                case 0:
                    // The label is picked from the old zoomMode, so it must be set before the
                    // toggle. showList picks the icon by its first letter.
                    menuItem[0] = plansza.zoomMode ? "Lupa" : "Przesuwanie";
                    plansza.zoomMode = !plansza.zoomMode;
                    break;
                case 1:
                    resetuj();
                    showList("Miasto na literę...", null, letters);
                    break;
                case 2:
                    // Route mode: the letter list that follows picks the start city, and row 14
                    // gains a label so the route description can be opened later.
                    resetuj();
                    przejscie = true;
                    showList("Miasto skąd ruszasz", null, letters);
                    menuItem[14] = "Opis Trasy";
                    break;
                case 3:
                    plansza.showBigTowns = !plansza.showBigTowns;
                    // g records the new state, which sets the tick icon after the switch.
                    g = plansza.showBigTowns ? 1 : 0;
                    break;
                case 4:
                    plansza.showMediumTowns = !plansza.showMediumTowns;
                    g = plansza.showMediumTowns ? 1 : 0;
                    break;
                case 5:
                    plansza.showMainRoads = !plansza.showMainRoads;
                    g = plansza.showMainRoads ? 1 : 0;
                    break;
                case 6:
                    plansza.showOtherRoads = !plansza.showOtherRoads;
                    g = plansza.showOtherRoads ? 1 : 0;
                    break;
                case 7:
                    // Main and other roads both flip when they agree; if only one is shown, both
                    // are turned on, so main on and other off gives both on and g = 1.
                    if (plansza.showOtherRoads == plansza.showMainRoads) {
                        plansza.showOtherRoads = !plansza.showOtherRoads;
                        plansza.showMainRoads = !plansza.showMainRoads;
                    } else {
                        plansza.showOtherRoads = true;
                        plansza.showMainRoads = true;
                    }
                    g = plansza.showOtherRoads ? 1 : 0;
                    break;
                case 8:
                    plansza.showRivers = !plansza.showRivers;
                    g = plansza.showRivers ? 1 : 0;
                    break;
                case 9:
                    plansza.showBorders = !plansza.showBorders;
                    g = plansza.showBorders ? 1 : 0;
                    break;
                case 10:
                    // Clear drops search and route state, turns off the six layer toggles and
                    // unticks rows 3 to 9.
                    usunNazwe();
                    resetuj();
                    plansza.showLabel = false;
                    plansza.routeShown = false;
                    przejscie = false;
                    plansza.startName = null;
                    getType = false;
                    chooseStart = false;
                    digged = false;
                    plansza.showBigTowns = false;
                    plansza.showMediumTowns = false;
                    plansza.showMainRoads = false;
                    plansza.showOtherRoads = false;
                    plansza.showRivers = false;
                    plansza.showBorders = false;
                    menuItem[14] = "";
                    for (short r = 3; r < 10; r++) {
                        ikona[r] = emptyImg;
                    }
                    plansza.resetView();
                    break;
                case 11:
                    showAlert("pomoc");
                    break;
                case 12:
                    showAlert("info");
                    break;
                case 13:  //-------------------ZAMKNIJ
                    exitApp();
                    break;
                // Opens the route description only once a route is shown; otherwise it just
                // returns to the map.
                case 14:
                    if (plansza.routeShown) {
                        plansza.showRouteDescription();
                    } else {
                        display.setCurrent(plansza);
                    }
                    break;
            }
            // Row 0 and layer rows 3 to 9 go back to the map; row 0 gets emptyImg here because g
            // stays 0, and showList later gives it its own icon.
            if ((y == 0) || (y > 2 && y < 10)) {
                if (g == 1) {
                    ikona[y] = doneImg;
                } else {
                    ikona[y] = emptyImg;
                    // Turning off main or other roads alone also clears the tick on the combined
                    // row 7.
                    if ((y == 5) || (y == 6)) {
                        ikona[7] = emptyImg;
                    }
                }
                display.setCurrent(plansza);
            }
            // Row 7 overrides the ticks of rows 5 and 6 so all three agree with the combined
            // state.
            if (y == 7) {
                if (g == 1) {
                    ikona[5] = doneImg;
                    ikona[6] = doneImg;
                    ikona[7] = doneImg;
                } else {
                    ikona[5] = emptyImg;
                    ikona[6] = emptyImg;
                    ikona[7] = emptyImg;
                }
            }

            if (y == 10) {
                display.setCurrent(plansza);
            }
        } else {
            // digged is set once a route search starts, and list input is ignored until a reset.
            // Back is never taken as a choice of the highlighted row.
            if (!digged && cmd != backCommand) {


                // Route mode runs letter then city for the start, then letter then city for the
                // end; chooseStart and getType tell which step this choice belongs to.
                if (przejscie) {
                    if (plansza.startName == null) {
                        if (!chooseStart) {
                            chooseLetter(y);
                            chooseStart = true;
                        } else {
                            handleCitySelection(y, d);
                        }
                    } else {
                        if (!getType) {
                            chooseLetter(y);
                            getType = true;
                        } else {
                            handleCitySelection(y, d);
                        }
                    }
                } else {
                    // Single-city search: the first choice is a letter, the next a city name.
                    if (!letterChosen) {
                        chooseLetter(y);
                    } else {
                        handleCitySelection(y, d);
                    }
                }    //^^^MIASTO POJEDYNCZE

            }
        }
        // Back leaves the list: in route mode the whole route setup is dropped, otherwise only the
        // chosen letter.
        if (cmd == backCommand) {
            if (przejscie) {
                resetuj();
            } else {
                usunNazwe();
            }
            display.setCurrent(plansza);
        }
    }

    // Bytes below 32 and byte 36 stand for Polish letters or common letter pairs
    public String dekoduj(byte[] tb) {
        StringBuffer sb = new StringBuffer();
        String znak = null;
        for (int i = 0; i < tb.length; i++) {
            // Byte 36 is tested first because it lies in the printable range that is otherwise
            // copied as is; for {20, 97, 27} the result is "st" + "a" + "ka" = "staka".
            int s = tb[i];
            if (s == 36) {
                znak = "Ł";
            } else if (s >= 32) {
                sb.append((char) s);

                continue;
            } else {
                switch (s) {
                    case 1:
                        znak = "Ś";
                        break;
                    case 2:
                        znak = "Ż";
                        break;
                    case 3:
                        znak = "ą";
                        break;
                    case 4:
                        znak = "ć";
                        break;
                    case 5:
                        znak = "ę";
                        break;
                    case 6:
                        znak = "ł";
                        break;
                    case 7:
                        znak = "ń";
                        break;

                    case 8:
                        znak = "ó";
                        break;

                    case 9:
                        znak = "ś";
                        break;

                    case 11:
                        znak = "ż";
                        break;

                    case 12:
                        znak = "ź";
                        break;

                    case 14:
                        znak = "ów";
                        break;

                    case 15:
                        znak = "wo";
                        break;

                    case 16:
                        znak = "wi";
                        break;

                    case 17:
                        znak = "wa";
                        break;

                    case 18:
                        znak = "rz";
                        break;

                    case 19:
                        znak = "sz";
                        break;

                    case 20:
                        znak = "st";
                        break;

                    case 21:
                        znak = "ra";
                        break;

                    case 22:
                        znak = "ro";
                        break;

                    case 23:
                        znak = "no";
                        break;

                    case 24:
                        znak = "ni";
                        break;

                    case 25:
                        znak = "mi";
                        break;

                    case 26:
                        znak = "ko";
                        break;

                    case 27:
                        znak = "ka";
                        break;

                    case 28:
                        znak = "dz";
                        break;

                    case 29:
                        znak = "cz";
                        break;

                    case 30:
                        znak = "ch";
                        break;

                    case 31:
                        znak = "ce";
                        break;

                }
            }
            sb.append(znak);
        }
        return sb.toString();
    }
    /**
     * Set when a route search starts; while set, letter and city lists ignore choices until
     * resetuj or Clear clears it.
     */
    public boolean digged = false;


    public void destroyApp(boolean unconditional) {
        // Both exitApp and the menu's exit row end here, clearing the screen before the MIDlet
        // reports itself destroyed.
        display.setCurrent(null);
        notifyDestroyed();

    }

    /**
     * Forgets the single-city letter choice, so the next list choice is read as a letter again.
     */
    public void usunNazwe() {
        firstByA = -1;
        lastByA = -1;
        firstByB = -1;
        letterChosen = false;
    }

    /**
     * Drops all route planning state, including the row 14 label, so the next search starts from
     * the letter step.
     */
    public void resetuj() {
        menuItem[14] = "";
        plansza.routeShown = false;
        plansza.startName = null;
        digged = false;
        przejscie = false;
        chooseStart = false;
        getType = false;
    }

    /**
     * Rows 12, 19 and 24 use the codes 36, 1 and 2 that dekoduj expands to those letters; other
     * rows use the letter's own code, so row 10 'K' searches for 75.
     */
    public void chooseLetter(int g) {
        byte c = -1;
        if ((g != 12) && (g != 19) && (g != 24)) {
            c = (byte) letters[g];
        } else {
            if (g == 12)
                c = 36;
            if (g == 19)
                c = 1;
            if (g == 24)
                c = 2;
        }
        loadCitiesByLetter(c);
        showList("Wybierz miasto", tabWiersz, null);
        // In route mode progress is tracked by chooseStart and getType instead.
        if (!przejscie) {

            letterChosen = true;

        }
    }

    /**
     * Both tables store names back to back with lengths in altNameLens or nameLens, so p is the
     * running offset and only a name's first byte is compared with c.
     */
    public void loadCitiesByLetter(byte c) {
        firstByA = -1;
        firstByB = -1;
        int p = 0;
        int w = plansza.altNameLens.length;
        for (int i = 0; i < w; i++) {
            // With lengths {3, 5, 4}, the names start at offsets 0, 3 and 8.
            if (plansza.altTextBytes[p] == c) {
                if (firstByA < 0) {
                    firstByA = i;
                }
                byte v[] = new byte[plansza.altNameLens[i]];
                System.arraycopy(plansza.altTextBytes, p, v, 0, v.length);
                tempVector.addElement(dekoduj(v));
            }
            p += plansza.altNameLens[i];
        }
        // lastByA counts only alt hits, since tempVector holds nothing else yet; the range assumes
        // those hits are consecutive, which handleCitySelection relies on.
        if (firstByA > -1) {
            lastByA = firstByA + tempVector.size() - 1;
        }
        p = 0;
        w = plansza.nameLens.length;
        for (int i = 0; i < w; i++) {
            if (plansza.textBytes[p] == c) {
                if (firstByB < 0) {
                    firstByB = i;
                }
                byte b[] = new byte[plansza.nameLens[i]];
                System.arraycopy(plansza.textBytes, p, b, 0, b.length);
                tempVector.addElement(dekoduj(b));
            }
            p += plansza.nameLens[i];
        }
        // The list rows are the alt-table hits followed by the main-table hits.
        w = tempVector.size();
        tabWiersz = new String[w];
        for (int i = 0; i < w; i++) {
            tabWiersz[i] = (String) tempVector.elementAt(i);
        }
        tempVector.removeAllElements();
    }

    public void pauseApp() {
    }

    public void exitApp() {
        destroyApp(true);
    }

    /**
     * Runs on the worker thread started by handleCitySelection; busy stays set until updateRoute
     * returns, then the map is repainted.
     */
    public void run() {
            display.setCurrent(plansza);
            plansza.updateRoute();
            plansza.busy = false;
            plansza.repaint();
        
        
    }

    public void startApp() {
        display = Display.getDisplay(this);
        if (!getAppProperty("MIDlet-Jar-URL").startsWith("http://mapapps.example/")) {
            exitApp();
        }

        plansza = new RoutePlanner(display, this);
        // busy is held while resources load and initData runs, and cleared before the first full
        // repaint.
        plansza.busy = true;


        // Icons load only with more than 40000 bytes free and on colour displays; any failure is
        // ignored, leaving icon slots unset.
        if (Runtime.getRuntime().freeMemory() > 40000) {
            try {
                signImage = Image.createImage("/znak.png");
                if (display.isColor()) {
                    emptyImg = Image.createImage("/pus.png");
                    doneImg = Image.createImage("/v.png");
                    // Rows 1 to 9 start as emptyImg, then rows 1 and 2 get their own icons.
                    for (short r = 1; r < 10; r++) {
                        ikona[r] = emptyImg;

                    }
                    ikona[1] = Image.createImage("/m.png");
                    ikona[2] = Image.createImage("/pi.png");
                    ikona[11] = Image.createImage("/q.png");

                    ikona[12] = Image.createImage("/i.png");
                    ikona[13] = Image.createImage("/x.png");
                }

            } catch (Exception e) {
            }
        }
            // The map is shown before initData runs, with busy still set.
            display.setCurrent(plansza);

            plansza.showBigTowns = true;

        // Matches showBigTowns being on, which menu item 3 toggles.
        ikona[3] = doneImg;

            plansza.initData();
            plansza.busy = false;
            plansza.repaint();
    }

    public void showAlert(String s) {
        boolean info = s.equals("info");
        Alert alert = new Alert(s.toUpperCase());
        alert.setTimeout(Alert.FOREVER);
        String[] sa = loadStrings(s);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < sa.length; i++) {
            sb.append(sa[i]);
            if (info) {
                if (i < 1) {
                    sb.append("\n© mapapps\n------\n");
                }
            } else {
                sb.append("\n\n");
            }


        }
        alert.setString(sb.toString());

        // Dismissing the alert returns to the map, not the menu.
        display.setCurrent(alert, plansza);
    }

    public List lista;
    public Image signImage;

    /**
     * A letters array builds a plain letter list; otherwise tab supplies the rows, with menu icons
     * only when getName marks the main menu.
     */
    public void showList(String s, String[] tab, char[] ch) {

        try {
            if (ch != null) {
                String[] g = new String[ch.length];
                for (int i = 0; i < g.length; i++) {
                    g[i] = String.valueOf(ch[i]);
                }
                lista = new List(s, Choice.IMPLICIT, g, null);
            } else {
                if (getName) {
                    // Row 0's icon follows the first letter of its current label, set in
                    // commandAction.
                    if (menuItem[0].charAt(0) == 'L') {
                        ikona[0] = Image.createImage("/l.png");
                    } else
                        ikona[0] = Image.createImage("/k.png");
                    // Row 14 shows no icon while its label is empty.
                    if (menuItem[14] == "") {
                        ikona[14] = null;
                    } else
                        ikona[14] = Image.createImage("/o.png");
                    lista = new List(s, Choice.IMPLICIT, tab, ikona);
                } else {
                    lista = new List(s, Choice.IMPLICIT, tab, null);

                }
            }
        } catch (Exception e) {
        }
        // The main menu gets no Back command; other lists do, and commandAction checks for it.
        if (!getName) lista.addCommand(backCommand);
        

        lista.setCommandListener(this);
        display.setCurrent(lista);
    }

    /**
     * Reads an int count and then that many UTF strings, each passed through dekoduj; on
     * IOException the result may be null or only partly filled.
     */
    public String[] loadStrings(String name) {
        String[] tabS = null;
        int i = -1;

        try {
            // The stream is kept in plansza.dataReader and closed after the last string.
            plansza.dataReader = new DataInputStream(this.getClass().getResourceAsStream(name));
            int p = plansza.dataReader.readInt();
            tabS = new String[p];
            while (++i < p) {
                tabS[i] = dekoduj(plansza.dataReader.readUTF().getBytes());
            }
            plansza.dataReader.close();
        } catch (IOException e) {
        }
        return tabS;
    }

    // The list shows names from the first table first, then names from the second table
    public void handleCitySelection(int p, Displayable d) {
        String name = ((List) d).getString(p);
        // With firstByA 4, lastByA 6 and firstByB 10, rows 0 to 2 map to alt entries 4 to 6, and
        // row 3 maps to 3 - 3 + 10 = 10 in the main table.
        int by = -1;
        int jakie = 0;
        if (firstByA > -1) {

            // The test means p <= lastByA - firstByA, so p falls within the alt hits, and jakie 1
            // marks that table.
            if ((lastByA - firstByA) > (p - 1)) {
                jakie = 1;
                by = firstByA + p;

            } else {
                by = p - (1 + lastByA - firstByA) + firstByB;
            }
        } else {
            by = p + firstByB;
        }
        // Alt-table rows read their id from nameIdsB and main-table rows from nameIdsA.
        if (jakie == 1) {
            plansza.decodeNodeId(plansza.nameIdsB[by], false);
        } else {
            plansza.decodeNodeId(plansza.nameIdsA[by], false);
        }
        if (!przejscie) {

            // Single-city search labels the map at cursorPos as it stands after decodeNodeId, then
            // clears the letter choice.
            plansza.infoText = name;
            plansza.labelX = plansza.cursorPos[0];
            plansza.labelY = plansza.cursorPos[1];
            plansza.showLabel = true;
            plansza.resetView();
            display.setCurrent(plansza);
            usunNazwe();
        } else {
            // The first city picked in route mode is the start; its id is kept and the letter list
            // opens again for the destination.
            if (plansza.startName == null) {

                plansza.startName = name;
                if (jakie == 1) {
                    plansza.startSegId = plansza.nameIdsB[by];
                } else {
                    plansza.startSegId = plansza.nameIdsA[by];
                }
                showList("Miasto dokąd się wybierasz", null, letters);
            } else
                // miasto dokąd się wybierasz
                if (!plansza.startName.equals(name)) {
                    // A different destination starts the route search on a new thread, and digged
                    // blocks further list input until a reset.
                    plansza.endName = name;
                    if (jakie == 1) {
                        plansza.endSegId = plansza.nameIdsB[by];
                    } else {
                        plansza.endSegId = plansza.nameIdsA[by];
                    }
                    digged = true;
                    worker = new Thread(this);
                    plansza.busy = true;
                    worker.start();
                    plansza.resetView();
                    display.setCurrent(plansza);
                } else {
                    // Picking the start again as destination shows an error and drops the route
                    // setup.
                    Alert alert = new Alert("", "", null, AlertType.ERROR);
                    alert.setString("NIE MOŻESZ WYBRAĆ TEGO SAMEGO");
                    resetuj();
                    display.setCurrent(alert, plansza);
                }
        }
    }
}
