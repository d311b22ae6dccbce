/*
 * Checks the lower-level rules of the map program directly. These cover node id encoding, the
 * letter-code decoder, fixed-point helpers, the shortest-path search on a hand-built graph, and
 * segment lookup. They also cover how list rows map to name ids, the letter lists, and the route
 * description's kilometre sums. The last test checks, across every pair of towns, that routes
 * follow real road hops. Tests take the RoutePlanner or MapaMidlet2 from a fresh Phone, call
 * methods directly, and set fields by hand where they need their own data.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** The rules the jobs rest on, on the sample map. */
public class MapaRulesTest {

    @Test
    public void nodeIdsEncodeIndexAndSegmentBothWays() throws Exception {
        RoutePlanner m = new Phone().map;
        // id, segment (negative on the main roads), point index
        short[][] ids = {{3017, 17, 2}, {12005, 5, 11}, {-1517, -17, 4}, {-2125, -5, 11}};
        // decodeNodeId leaves its result in currentSegment and currentIndex. Encoding them back,
        // with the sign as the main-road flag and the segment's absolute value, must give the same
        // id.
        for (short[] id : ids) {
            m.decodeNodeId(id[0], true);
            assertEquals(id[1], m.currentSegment);
            assertEquals(id[2], m.currentIndex);
            assertEquals(id[0], m.encodeNodeId(id[1] < 0, (short) Math.abs(id[1]), id[2]));
        }
    }

    @Test
    public void dekodujReadsTheLetterCodes() throws Exception {
        MapaMidlet2 midlet = new Phone().midlet;
        // Low byte values stand for Polish letters: 36 reads as Ł, 8 as ó and 12 as ź. Bytes 1 to
        // 12, skipping 10, give the letters on the next line.
        assertEquals("Łódź Hel", midlet.dekoduj(new byte[] {36, 8, 'd', 12, ' ', 'H', 'e', 'l'}));
        assertEquals("ŚŻąćęłńóśżź", midlet.dekoduj(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12}));
        // Bytes 14 to 31 each expand to a two-letter pair, in the order spelled out below.
        byte[] pairs = new byte[18];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = (byte) (14 + i);
        }
        assertEquals("ów" + "wo" + "wi" + "wa" + "rz" + "sz" + "st" + "ra" + "ro" + "no" + "ni" + "mi" + "ko" + "ka" + "dz" + "cz"
                + "ch" + "ce", midlet.dekoduj(pairs));
    }

    @Test
    public void fixedPointHelpersRoundHalvesAwayFromZero() throws Exception {
        RoutePlanner m = new Phone().map;
        // The values are 16.16 fixed point, since toFixed(3) times 0x8000 gives 0x18000, which is
        // 1.5. So 0x28000 is 2.5 and rounds to 3, -2.5 rounds to -3, and one unit below 2.5 rounds
        // to 2.
        assertEquals(0x30000, m.roundFixed(0x28000));
        assertEquals(-0x30000, m.roundFixed(-0x28000));
        assertEquals(0x20000, m.roundFixed(0x27fff));
        assertEquals(0, m.roundFixed(0));
        // 750/896 is about 0.83705; times 65536 that gives 54857.14, which comes out as 54857.
        assertEquals(54857, m.fixedDiv(m.toFixed(750), m.toFixed(896)));
        assertEquals(0x18000, m.fixedMul(m.toFixed(3), 0x8000));
        assertEquals(m.toFixed(5), m.fixedSqrt(m.toFixed(25)));
        // Both cases fit a rounded division: 900/15 is 60, and 45/18 = 2.5 becomes 3.
        assertEquals(60, m.toFixedScaled(900, 15));
        assertEquals(3, m.toFixedScaled(45, 18));
    }

    @Test
    public void shortestPathTakesTheCheapestEdgesOrStaysAtAnUnreachableStart() throws Exception {
        Phone p = new Phone();
        RoutePlanner m = p.map;
        // 0-1 and 1-2 cost 5 each, 0-2 costs 20; node 3 has no road.
        m.edgeFrom = new short[] {0, 0, 1, 1, 2, 2};
        m.edgeTo = new short[] {1, 2, 0, 2, 0, 1};
        m.edgeWeights = new byte[] {5, 20, 5, 5, 20, 5};
        m.nodeCost = new short[4];
        m.predecessors = new short[4];
        // The path through node 1 costs 5+5 = 10, cheaper than the direct edge of 20. Asking for
        // node 3, which no edge reaches, leaves a path of the start alone and raises an alert.
        m.computePath((short) 0, (short) 2);
        assertArrayEquals(new short[] {0, 1, 2}, m.pathNodes);
        assertEquals(10, m.pathCost(m.pathNodes));
        m.computePath((short) 0, (short) 3);
        assertArrayEquals(new short[] {0}, m.pathNodes);
        assertEquals("Trasa nieosiągalna", p.alertText());
    }

    @Test
    public void findSegmentPathFindsTheSegmentHoldingBothPoints() throws Exception {
        // Each result holds the segment, then the index of the first point and of the second
        // within it. Swapping the points swaps the indices, a main-road lookup of two regional
        // points finds nothing, and where a point ends several segments the one holding both
        // points is chosen.
        RoutePlanner m = new Phone().map;
        // Road 216 (regional segment 3): Gdańsk, Gdynia, Puck, Władysławowo, Jastarnia, Hel.
        assertArrayEquals(new short[] {3, 1, 4}, m.findSegmentPath(false, (short) 382, (short) 63, (short) 394, (short) 39));
        assertArrayEquals(new short[] {3, 4, 1}, m.findSegmentPath(false, (short) 394, (short) 39, (short) 382, (short) 63));
        assertArrayEquals(new short[] {3, 0, 2}, m.findSegmentPath(false, (short) 391, (short) 85, (short) 372, (short) 36));
        assertNull(m.findSegmentPath(true, (short) 382, (short) 63, (short) 372, (short) 36));
        // Warszawa ends main segments 0 and 1, which do not hold Radom; segment 2 starts at it.
        assertArrayEquals(new short[] {2, 0, 1}, m.findSegmentPath(true, (short) 585, (short) 367, (short) 596, (short) 477));
    }

    @Test
    public void listRowsMapToTheirNamesAcrossBothNameTables() throws Exception {
        Phone p = new Phone();
        // W: both tables; B: the big towns' table alone; A: the other towns' table alone.
        for (char letter : new char[] {'W', 'B', 'A'}) {
            // Each letter starts from a reset state with przejscie set. startName is cleared
            // before each row so every selection is read back through startSegId.
            p.midlet.resetuj();
            p.midlet.przejscie = true;
            p.midlet.chooseLetter(new String(p.midlet.letters).indexOf(letter));
            List towns = p.midlet.lista;
            for (int row = 0; row < towns.size(); row++) {
                p.map.startName = null;
                p.midlet.handleCitySelection(row, towns);
                // The id chosen for a row must read back as the row's own text, whichever name
                // table it came from.
                assertEquals(towns.getString(row), p.map.readNodeName(p.map.startSegId));
            }
        }
    }

    @Test
    public void everyLetterListsTownsBeginningWithIt() throws Exception {
        MapaMidlet2 midlet = new Phone().midlet;
        for (int i = 0; i < midlet.letters.length; i++) {
            // Every entry of letters must list at least one town, and every row must begin with
            // that letter.
            midlet.chooseLetter(i);
            assertTrue(midlet.letters[i] + " lists towns", midlet.lista.size() > 0);
            for (int row = 0; row < midlet.lista.size(); row++) {
                assertEquals(midlet.letters[i], midlet.lista.getString(row).charAt(0));
            }
        }
    }

    @Test
    public void routeDescriptionLegsAddUpToTheTotal() throws Exception {
        Phone p = new Phone();
        p.route("Ustka", "Żyrardów");
        p.menu(14);
        // Each number before "km" is read in turn. legs adds all but the last, which is the total;
        // for example, 302 and 85 summing to 387 would pass.
        Matcher km = Pattern.compile("(\\d+) km").matcher(p.alertText());
        int legs = 0, count = 0, total = 0;
        while (km.find()) {
            legs += total;
            total = Integer.parseInt(km.group(1));
            count++;
        }
        // More than three numbers means at least three legs plus the total.
        assertTrue(count > 3);
        assertEquals(total, legs);
    }

    @Test
    public void everyPairOfTownsGetsARouteAlongTheRoads() throws Exception {
        RoutePlanner m = new Phone().map;
        Set<String> hops = new HashSet<>();
        // Layer 0 is the main roads, layer 1 the other curves. A segment with counts[seg] hops has
        // counts[seg]+1 points. locateNode puts each point in cursorPos, and each neighbouring
        // pair is stored as a hop in both directions.
        for (int layer = 0; layer < 2; layer++) {
            byte[] counts = layer == 0 ? m.mainRoadCounts : m.curveCounts;
            for (short seg = 0; seg < counts.length; seg++) {
                for (short i = 0; i < counts[seg]; i++) {
                    m.locateNode(layer == 0, seg, i);
                    String a = m.cursorPos[0] + "," + m.cursorPos[1];
                    m.locateNode(layer == 0, seg, (short) (i + 1));
                    String b = m.cursorPos[0] + "," + m.cursorPos[1];
                    hops.add(a + " " + b);
                    hops.add(b + " " + a);
                }
            }
        }
        // Every id from both name tables is tried against every other, once as start and once as
        // end.
        short[] towns = new short[m.nameIdsA.length + m.nameIdsB.length];
        System.arraycopy(m.nameIdsA, 0, towns, 0, m.nameIdsA.length);
        System.arraycopy(m.nameIdsB, 0, towns, m.nameIdsA.length, m.nameIdsB.length);
        for (short from : towns) {
            for (short to : towns) {
                if (from == to) {
                    continue;
                }
                m.startSegId = from;
                m.endSegId = to;
                m.startName = m.readNodeName(from);
                m.endName = m.readNodeName(to);
                String route = m.startName + " -> " + m.endName;
                // For each route, the first and last steps must stand where decodeNodeId places
                // the two towns, and every pair of consecutive steps must be one recorded road
                // hop.
                m.updateRoute();
                m.decodeNodeId(from, false);
                MapNode step = (MapNode) m.routeSteps.firstElement();
                assertEquals(route, m.cursorPos[0] + "," + m.cursorPos[1], step.posX + "," + step.posY);
                m.decodeNodeId(to, false);
                step = (MapNode) m.routeSteps.lastElement();
                assertEquals(route, m.cursorPos[0] + "," + m.cursorPos[1], step.posX + "," + step.posY);
                for (int i = 1; i < m.routeSteps.size(); i++) {
                    MapNode a = (MapNode) m.routeSteps.elementAt(i - 1), b = (MapNode) m.routeSteps.elementAt(i);
                    assertTrue(route + " step " + i, hops.contains(a.posX + "," + a.posY + " " + b.posX + "," + b.posY));
                }
            }
        }
    }
}
