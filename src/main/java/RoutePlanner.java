/*
 * Draws a pannable, zoomable map from resource files and plans a driving route between two places
 * over a junction graph. initData loads the graph, two name lists, the road layers and an outline;
 * paint draws whichever layers the show flags select, and loads rivers, lakes and borders the
 * first time they are shown. updateRoute runs planEndpoint for each end to find up to two nearby
 * junctions, computePath (Bellman-Ford) plus tryAlternative to choose the cheapest pairing, then
 * rebuildRoute to turn the chosen junctions into MapNode steps that drawPath paints and
 * showRouteDescription puts into words. Most helpers talk through shared scratch fields
 * (cursorPos, currentSegment, currentIndex) that the next decodeNodeId or locateNode call
 * overwrites, so callers copy them out straight away.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RoutePlanner extends Canvas implements CommandListener {

	public final int stateOne;
	public final int stateTwo;
	public final int stateThree;
	public final int stateFour;

	public Alert routeAlert;
	/**
	 * Reused for two jobs: during computePath it holds Short predecessor indexes, and after
	 * rebuildRoute it holds the MapNode steps of the drawn route, so any computePath call discards
	 * the current route.
	 */
	public Vector routeSteps = new Vector();
	public Display display;
	public DataInputStream dataReader;
	public MapaMidlet2 midlet;
	/**
	 * edgeFrom, edgeTo and edgeWeights are parallel arrays indexed by edge number; loadGraph
	 * writes all edges of one source node next to each other, which pathCost relies on.
	 */
	public short [] edgeFrom;
	public short [] edgeTo;
	/**
	 * Encoded node ids of the junctions, as read by decodeNodeId; the array position is the graph
	 * node index used by edges, nodeCost and predecessors.
	 */
	public short [] nodeIds;
	/**
	 * Scratch (x, y) pair filled by locateNode, and by decodeNodeId when keepCursor is false; the
	 * next such call overwrites it.
	 */
	public short [] cursorPos;
	public byte [] textBytes;
	public byte [] altTextBytes;
	/**
	 * Length of each name in textBytes, in list order; a name's start is the sum of the lengths
	 * before it.
	 */
	public byte [] nameLens;
	public byte [] altNameLens;
	public short [] roadIds;
	public byte [] roadNumbers;
	public Font labelFont;

	/**
	 * currentSegment and currentIndex are the outputs of decodeNodeId: curve number (negated for
	 * the main-road layer) and point index within that curve.
	 */
	public short currentSegment;
	public short currentIndex;

	public short [] nameIdsA;
	public short [] nameIdsB;
	/**
	 * Indexes into the second name list (nameIdsB, altNameLens) of the towns drawn when
	 * showBigTowns is set.
	 */
	public byte [] biggestTowns;

	/**
	 * Set by updateRoute when start and end lie on the same curve number with no junction at
	 * either; rebuildRoute then walks the curve directly and clears the flag.
	 */
	public boolean recalcPending;

	public String startName;
	public String endName;
	/**
	 * Encoded ids of the start and end points, as understood by decodeNodeId; -1 until set.
	 */
	public short startSegId;
	public short endSegId;
	/**
	 * Curve number and point index of each endpoint, filled by planEndpoint.
	 */
	public short startNode;
	public short endNode;
	public short startIndex;
	public short endIndex;
	/**
	 * True when the route leaves the start (or reaches the end) through the junction stored in
	 * slot 1 of startSegs (or endSegs) instead of slot 0.
	 */
	public boolean reverseStart;
	public boolean reverseEnd;

	/**
	 * Point index on the endpoint's own curve where each candidate junction sits: slot 0 for a
	 * direct match or the junction found walking backwards, slot 1 for the one found walking
	 * forwards.
	 */
	public short [] startSegs;
	public short [] endSegs;
	/**
	 * Graph node indexes of the chosen route, in travel order; copied from pathNodes so later
	 * computePath calls made while trying alternatives leave it intact.
	 */
	public short [] pathIdx;
	/**
	 * nodeCost and predecessors are the Bellman-Ford working arrays, both sized to the node count
	 * by loadGraph.
	 */
	public short [] nodeCost;
	public short [] predecessors;
	public short [] pathNodes;

	/**
	 * Whether the start (primaryRoute) or end (secondaryRoute) curve belongs to the main-road
	 * layer; picks the arrays used by locateNode and makeStep.
	 */
	public boolean primaryRoute;
	public boolean secondaryRoute;
	public byte [] edgeWeights;

	/**
	 * Screen pixels subtracted after scaling, so a larger offset moves the map left or up.
	 */
	public int offsetX;
	public int offsetY;

	/**
	 * Every layer uses the same encoding: a head (x, y) pair per curve in the *Coords array, a
	 * delta-pair count per curve in the *Counts array, and all curves' delta pairs back to back in
	 * the *Deltas array. Point k of a curve is the head minus the sum of its first k deltas, so a
	 * curve with n pairs has n + 1 points.
	 */
	public short [] curveCoords;
	public short [] mainRoadCoords;
	public byte [] curveDeltas;
	public byte [] mainCurveDeltas;
	public byte [] curveCounts;
	public byte [] mainRoadCounts;
	public byte [] borderCounts;

	public byte [] outlineDeltas;
	public short outlineX;
	public short outlineY;

	public byte [] riverDeltas;
	public byte [] borderDeltas;
	public byte [] lakeDeltas;
	public short [] riverCoords;
	public short [] borderCoords;
	public short [] lakeCoords;
	public byte [] riverCounts;
	public byte [] lakeCounts;

	public Image bufferImage;
	public Image iconImage;
	public boolean routeShown = false;

	/**
	 * Pixels moved per pan key press, passed through handleKey to scrollBy.
	 */
	public int panStep;

	public short minZoom;
	public byte defaultZoom;
	public short mapWidth;
	public short mapHeight;
	public int anchor;
	public short labelX;
	public short labelY;
	public byte zoomTarget;
	/**
	 * Screen scale is currentZoom / zoomBase; with zoomBase 15, zoom 2 shows the 896-unit map
	 * width as about 119 pixels.
	 */
	public int currentZoom;
	/**
	 * 16.16 factor applied to the map-unit piece lengths summed by segmentCost and walkSegments.
	 */
	public int fixedScale;
	public int zoomBase;
	public boolean zoomMode;
	public String infoText;

	public boolean showLabel;
	public boolean showBigTowns;
	public boolean showMediumTowns;
	public boolean showMainRoads;
	public boolean showOtherRoads;
	public boolean showRivers;
	public boolean showBorders;
	public Graphics graphics;
	public Font smallFont;
	public Command menuCommand;
	public Command helpCommand;
	/**
	 * While true, paint shows only the splash image and a waiting message.
	 */
	public boolean busy;

	public RoutePlanner(Display display, MapaMidlet2 midlet){
		recalcPending = false;
		cursorPos = new short[2];
		currentSegment = 0;
		currentIndex = 0;
		startName = null;
		endName = null;
		startSegId = -1;
		endSegId = -1;
		primaryRoute = false;
		secondaryRoute = false;
		startNode = -1;
		endNode = -1;
		startIndex = -1;
		endIndex = -1;
		reverseStart = false;
		reverseEnd = false;
		startSegs = new short[2];
		endSegs = new short[2];
		pathIdx = null;
		anchor = Graphics.TOP | Graphics.LEFT;
		offsetX = 0;
		offsetY = 0;
		zoomTarget = 15;
		defaultZoom = 15;
		mapWidth = 896;
		mapHeight = 818;
		// 750 / 896 in 16.16 is about 54857, that is about 0.837.
		fixedScale = fixedDiv(toFixed(750), toFixed(mapWidth));
		currentZoom = zoomTarget;
		zoomBase = defaultZoom;
		minZoom = 1;
		panStep = 10;
		stateOne = 1;
		stateTwo = 2;
		stateThree = 3;
		stateFour = 4;
		showLabel = false;
		showBigTowns = false;
		showMediumTowns = false;
		showMainRoads = false;
		showOtherRoads = false;
		showRivers = false;
		showBorders = false;
		zoomMode = false;
		labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		routeAlert = new Alert("Opis trasy");
		menuCommand=new Command( "M e n u",Command.HELP,0);
		helpCommand=new Command( "P o m o c",Command.EXIT,2);
		busy = false;
		this.midlet = midlet;
		this.display = display;
		// Overrides the zoomTarget value set above; resetView later picks the zoom from the screen
		// width.
		currentZoom = minZoom;
		iconImage = Image.createImage(10, 10);
		// Gives graphics a drawing target before the first paint call replaces it with the canvas
		// Graphics.
		graphics = iconImage.getGraphics();
		StringBuffer buffer = new StringBuffer();
		// The alert starts with 50 copies of a 15-character string, 750 characters in all;
		// showRouteDescription replaces the text.
		for (short i = 0; i < 50; i++) {
			buffer.append("pustypustypusty");
		}
		routeAlert.setString(buffer.toString());
	}

	// 16.16 fixed-point helpers
	public int fixedDiv(int num, int den) {
		// Both arguments are 16.16; shifting the numerator left 32 and back right 16 keeps the
		// quotient in 16.16 without losing the fraction. A zero den throws ArithmeticException.
		return (int) (((long)num << 32) / den >> 16);
	}

	public int fixedMul(int x, int y) {
		// The 64-bit product of two 16.16 values has 32 fraction bits; shifting right 16 returns
		// it to 16.16.
		return (int) ((long)x * y >> 16);
	}

	public int fixedSqrt(int value) {
		// Newton's method from the guess (value + 1.0) / 2, eight rounds, then rounded to a whole
		// number. For value 25.0 the guesses run 13, 7.46, 5.40, 5.01, about 5.0, giving 5.0. For
		// 0 the guess halves each round and rounds to 0.
		int guess = (value + 0x10000) >> 1;
		for (int iter = 0; iter < 8; iter++) {
			guess = (guess + fixedDiv(value, guess)) >> 1;
		}
		return roundFixed(guess);
	}

	public short toScreenX(int value){
		// Scales a map coordinate by currentZoom / zoomBase with rounding, then shifts by the pan
		// offset. At zoom 2 with offsetX 0, map x 448 gives 896 / 15 = 59.73, rounded to 60.
		return (short) (toFixedScaled(currentZoom *value,zoomBase)-offsetX);
	}

	public short toScreenY(int value){
		return (short)(toFixedScaled(currentZoom *value,zoomBase)-offsetY);
	}

	/**
	 * Returns one or two graph node indexes that the route can use to enter or leave the start
	 * (isStart) or end point, and records the point's curve, point index and layer in the start or
	 * end fields. A point that is itself a junction yields just that node. Otherwise the point's
	 * curve is walked to the nearest junction on each side; a point at either end of its curve
	 * searches only inwards.
	 */
	public short [] planEndpoint(boolean isStart) {
		short entityId = isStart ? startSegId : endSegId;
		short [] candidates = null;
		boolean preferReversed = false;
		boolean directMatch = false;

		// A direct match makes the endpoint a junction; its node index is the only candidate.
		for (short entityIndex = 0; entityIndex < nodeIds.length; entityIndex++) {
			if (entityId == nodeIds[entityIndex]) {
				candidates = new short[1];
				candidates[0] = entityIndex;
				directMatch = true;
				break;
			}
		}

		// Only sets currentSegment and currentIndex; a negative segment means the point lies on
		// the main-road layer.
		decodeNodeId(entityId, true);
		if (currentSegment < 0) {
			preferReversed = true;
		}

		if (directMatch) {
			if (isStart) {
				startSegs[0] = currentIndex;
			} else {
				endSegs[0] = currentIndex;
			}
		} else {
			candidates = new short[1];

			short connCount;
			if (preferReversed) {
				// Points on the curve are one more than its delta pairs.
				connCount = (short) (mainRoadCounts[Math.abs(currentSegment)] + 1);
			} else {
				connCount = (short) (curveCounts[currentSegment] + 1);
			}

			// At the first point only forward makes sense, at the last only backward. The id is
			// decoded again before each search because searchNearby's inner decodeNodeId calls
			// overwrite currentIndex.
			if (currentIndex == 0 || currentIndex == connCount - 1) {
				decodeNodeId(entityId, true);
				if (currentIndex == 0) {
					candidates[0] = searchNearby(isStart, false, true,
							connCount, preferReversed);
				} else if (currentIndex == connCount - 1) {
					candidates[0] = searchNearby(isStart, false, false,
							connCount, preferReversed);
				}
			} else {
				// A point inside the curve gets two candidates: slot 0 walking backwards, slot 1
				// walking forwards.
				candidates = new short[2];
				candidates[0] = searchNearby(isStart, false, false,
						connCount, preferReversed);
				decodeNodeId(entityId, true);
				candidates[1] = searchNearby(isStart, true, true,
						connCount, preferReversed);

				// If either direction finds no junction, the two-element result is replaced by a
				// single candidate, trying backwards first and then forwards.
				if (candidates[0] < 0 || candidates[1] < 0) {
					decodeNodeId(entityId, true);
					short nodeIdx = searchNearby(isStart, false, false,
							connCount, preferReversed);
					if (nodeIdx < 0) {
						decodeNodeId(entityId, true);
						nodeIdx = searchNearby(isStart, false, true,
								connCount, preferReversed);
					}
					candidates = new short[1];
					candidates[0] = nodeIdx;
				}
			}
		}

		// Restores currentSegment and currentIndex, which the searches overwrote, before they are
		// stored as the endpoint's curve and index.
		decodeNodeId(entityId, true);

		if (isStart) {
			primaryRoute = preferReversed;
			startNode = (short) Math.abs(currentSegment);
			startIndex = currentIndex;
		} else {
			secondaryRoute = preferReversed;
			endNode = (short) Math.abs(currentSegment);
			endIndex = currentIndex;
		}
		return candidates;
	}

	/**
	 * Walks the curve from the point after (forward) or before the current one to the curve's end,
	 * comparing each point's coordinates with every junction. At the first junction found it
	 * stores that point index in slot 1 (altDirection) or slot 0 of startSegs or endSegs and
	 * returns the node index; returns -1 if none is found. Precondition: currentSegment and
	 * currentIndex hold the endpoint from a fresh decodeNodeId.
	 */
	public short searchNearby(boolean isStart, boolean altDirection,
			boolean forward, short count, boolean preferReversed) {
		short matchIdx = -1;
		// Taken before the loop because decodeNodeId inside it rewrites currentSegment.
		short absSegment = (short) Math.abs(currentSegment);
		boolean matchFound = false;

		// walk along the segment until a point coincides with a graph node
		for (short targetIndex = (short) (currentIndex + (forward ? 1 : -1));
				targetIndex != (forward ? count : (short) -1); targetIndex += forward ? 1 : -1) {
			locateNode(preferReversed, absSegment, targetIndex);
			// Copied out because decodeNodeId(..., false) below overwrites cursorPos.
			short relCursorX = cursorPos[0];
			short relCursorY = cursorPos[1];

			for (short i = 0; i < nodeIds.length; i++) {
				// Each call re-parses the id text and re-runs locateNode, so the cost is points
				// walked times junction count times a curve scan.
				decodeNodeId(nodeIds[i], false);
				if (relCursorX == cursorPos[0] && relCursorY == cursorPos[1]) {
					matchIdx = i;
					if (isStart) {
						// Records where on the endpoint's own curve the junction lies, for
						// segmentCost and rebuildRoute.
						startSegs[altDirection ? 1 : 0] = targetIndex;
					} else {
						endSegs[altDirection ? 1 : 0] = targetIndex;
					}
					matchFound = true;
					break;
				}
			}

			if (matchFound) {
				return matchIdx;
			}
		}
		return matchIdx;
	}

	/**
	 * Finds the first curve of one layer that passes through both points and returns {curve index,
	 * point index of from, point index of to}, or null. The to-point is searched from the head, so
	 * it may lie before or after the from-point. Example: head (100, 50) with deltas (2, 1) and
	 * (3, 0) has points (100, 50), (98, 49) and (95, 49); from (98, 49) and to (95, 49) give
	 * {curve, 1, 2}.
	 */
	public short[] findSegmentPath(boolean usePrimary, short fromX, short fromY, short toX, short toY) {
		short[] result = null;
		int startIdx = -1;
		int endIdx = -1;
		int offset = 0;
		short segmentIdx = -1;
		boolean found = false;
		short coordCount = (short) (usePrimary ? mainRoadCoords.length : curveCoords.length);

		short i = 0;
		while (i < coordCount) {
			short endX;
			short startX = endX = usePrimary ? mainRoadCoords[i] : curveCoords[i];
			short endY;
			short startY = endY = usePrimary ? mainRoadCoords[i + 1] : curveCoords[i + 1];
			// Number of delta bytes of this curve; also how far offset moves to reach the next
			// curve's deltas.
			int precisionLevel = (usePrimary ? mainRoadCounts[i / 2] : curveCounts[i / 2]) * 2;

			// If the head is not the from-point, apply deltas one pair at a time until it matches;
			// after j / 2 + 1 pairs the point index is j / 2 + 1.
			if (startX != fromX || startY != fromY) {
				for (short j = 0; j < precisionLevel; j += 2) {
					startX -= usePrimary ? mainCurveDeltas[offset + j] : curveDeltas[offset + j];
					startY -= usePrimary ? mainCurveDeltas[offset + j + 1] : curveDeltas[offset + j + 1];

					if (startX == fromX && startY == fromY) {
						startIdx = j / 2 + 1;

						// The to-point gets its own walk from the head, using separate endX and
						// endY copies.
						if (endX != toX || endY != toY) {
							for (short k = 0; k < precisionLevel; k += 2) {
								endX -= usePrimary ? mainCurveDeltas[offset + k] : curveDeltas[offset + k];
								endY -= usePrimary ? mainCurveDeltas[offset + k + 1] : curveDeltas[offset + k + 1];
								if (endX == toX && endY == toY) {
									segmentIdx = (short) (i / 2);
									endIdx = k / 2 + 1;
									found = true;
									break;
								}
							}
							break;
						}
						segmentIdx = (short) (i / 2);
						found = true;
						endIdx = 0;
					}
				}
			} else {
				startIdx = 0;
				if (endX != toX || endY != toY) {
					for (short k = 0; k < precisionLevel; k += 2) {
						endX -= usePrimary ? mainCurveDeltas[offset + k] : curveDeltas[offset + k];
						endY -= usePrimary ? mainCurveDeltas[offset + k + 1] : curveDeltas[offset + k + 1];
						if (endX == toX && endY == toY) {
							segmentIdx = (short) (i / 2);
							endIdx = k / 2 + 1;
							found = true;
							break;
						}
					}
				} else {
					segmentIdx = (short) (i / 2);
					found = true;
					endIdx = 0;
				}
			}

			// Advanced whether or not this curve matched, so offset always points at the next
			// curve's first delta.
			offset += precisionLevel;

			if (!found) {
				i += 2;
				continue;
			}
			result = new short[] { segmentIdx, (short) startIdx, (short) endIdx };
			break;
		}
		return result;
	}

	/**
	 * Builds the route step at point alt of the endpoint's curve, carrying the endpoint's name
	 * and, as weight, the road number (main layer) or road id (regular layer) of that curve.
	 */
	public MapNode makeStep(boolean isStart, short alt) {
		short nodeId = isStart ? startNode : endNode;
		boolean route = isStart ? primaryRoute : secondaryRoute;
		locateNode(route, nodeId, alt);
		MapNode node = new MapNode(cursorPos[0], cursorPos[1]);
		node.name = isStart ? startName : endName;
		node.weight = route ? roadNumbers[nodeId] : roadIds[nodeId];
		return node;
	}

	/**
	 * Looks the id up in the first name list and then in the second; returns the decoded name
	 * text, or null when the id is in neither list. The text is found by summing the lengths of
	 * all names before the match in the same list.
	 */
	public String readNodeName(short nameId){
		short match = -1;
		boolean useMainList = false;
		byte[] entityName = null;
		short listLen = (short) nameIdsA.length;

		for (short i = 0; i < listLen; i++) {
			if (nameId == nameIdsA[i]) {
				useMainList = true;
				match = i;
				break;
			}
		}

		if (match < 0) {
			listLen = (short) nameIdsB.length;
			for (short i = 0; i < listLen; i++) {
				if (nameId == nameIdsB[i]) {
					match = i;
					break;
				}
			}
		}

		if (match > -1) {
			entityName = new byte[useMainList ? nameLens[match] : altNameLens[match]];
			int offset = 0;
			// For match 2, the offset is the sum of the first two lengths.
			for (short i = 0; i < match; i++) {
				offset += useMainList ? nameLens[i] : altNameLens[i];
			}
			System.arraycopy(useMainList ? textBytes : altTextBytes, offset, entityName, 0, entityName.length);
		}
		return entityName == null ? null : midlet.dekoduj(entityName);
	}

	/**
	 * Each press pans by panStep pixels, or zooms in zoom mode.
	 */
	public void keyPressed(int key) {
		handleKey(key, panStep);
	}

	/**
	 * Loads one layer's curves into the arrays chosen by the name's first letter, replacing any
	 * earlier arrays of that layer. Each curve has n + 1 points for n delta pairs.
	 */
	public void loadRoadData(String resourcePath) throws IOException {
		int curve = 0;
		int curveSize = 0;

		// The first letter of the resource name picks the layer: 'k' main roads; 'r', 'j' and 'g'
		// their own arrays; 'G' Poland's outline; anything else the regular roads. The test is
		// case-sensitive, so "Granice" and "gr-woj" differ.
		boolean rivers = resourcePath.charAt(0) == 'r';
		boolean lakes = resourcePath.charAt(0) == 'j';
		boolean mainRoads = resourcePath.charAt(0) == 'k';
		boolean borders = resourcePath.charAt(0) == 'g';

		dataReader = new DataInputStream(getClass().getResourceAsStream(resourcePath));
		// Layout: int number of delta pairs and int number of curves, then per-curve bytes, the
		// head coordinates as short pairs, and all delta pairs. The outline file has two head shorts
		// after the counts, then its delta pairs.
		curve = dataReader.readInt();
		curveSize = dataReader.readInt();

		// The outline is a single curve: its head pair follows the two counts directly, with no
		// per-curve bytes or head table.
		if (resourcePath.charAt(0) == 'G') {
			outlineDeltas = new byte[curve * 2];
			outlineX = dataReader.readShort();
			outlineY = dataReader.readShort();

			for (int i = 0; i < curve * 2; i += 2) {
				outlineDeltas[i] = dataReader.readByte();
				if (i + 1 < curve * 2) {
					outlineDeltas[i + 1] = dataReader.readByte();
				}
			}
		} else {
			int idx;
			if (mainRoads) {
				mainCurveDeltas = new byte[curve * 2];
				roadNumbers = new byte[curveSize];
				mainRoadCounts = new byte[curveSize];
				mainRoadCoords = new short[curveSize * 2];
			} else if (rivers) {
				riverDeltas = new byte[curve * 2];
				riverCounts = new byte[curveSize];
				riverCoords = new short[curveSize * 2];
			} else if (lakes) {
				lakeDeltas = new byte[curve * 2];
				lakeCounts = new byte[curveSize];
				lakeCoords = new short[curveSize * 2];
			} else if (borders) {
				borderDeltas = new byte[curve * 2];
				borderCounts = new byte[curveSize];
				borderCoords = new short[curveSize * 2];
			} else {
				curveDeltas = new byte[curve * 2];
				roadIds = new short[curveSize];
				curveCounts = new byte[curveSize];
				curveCoords = new short[curveSize * 2];
			}

			// Per-curve bytes: regular roads store a short road id and then a count byte, main
			// roads a road-number byte and then a count byte, the other layers only the count
			// byte.
			for (idx = 0; idx < curveSize; idx++) {
				if (mainRoads) {
					roadNumbers[idx] = dataReader.readByte();
					mainRoadCounts[idx] = dataReader.readByte();
				} else if (rivers) {
					riverCounts[idx] = dataReader.readByte();
				} else if (lakes) {
					lakeCounts[idx] = dataReader.readByte();
				} else if (borders) {
					borderCounts[idx] = dataReader.readByte();
				} else {
					roadIds[idx] = dataReader.readShort();
					curveCounts[idx] = dataReader.readByte();
				}
			}

			for (idx = 0; idx < curveSize * 2; idx += 2) {
				if (mainRoads) {
					mainRoadCoords[idx] = dataReader.readShort();
					mainRoadCoords[idx + 1] = dataReader.readShort();
				} else if (rivers) {
					riverCoords[idx] = dataReader.readShort();
					riverCoords[idx + 1] = dataReader.readShort();
				} else if (lakes) {
					lakeCoords[idx] = dataReader.readShort();
					lakeCoords[idx + 1] = dataReader.readShort();
				} else if (borders) {
					borderCoords[idx] = dataReader.readShort();
					borderCoords[idx + 1] = dataReader.readShort();
				} else {
					curveCoords[idx] = dataReader.readShort();
					curveCoords[idx + 1] = dataReader.readShort();
				}
			}

			for (idx = 0; idx < curve * 2; idx += 2) {
				if (mainRoads) {
					mainCurveDeltas[idx] = dataReader.readByte();
					mainCurveDeltas[idx + 1] = dataReader.readByte();
				} else if (rivers) {
					riverDeltas[idx] = dataReader.readByte();
					riverDeltas[idx + 1] = dataReader.readByte();
				} else if (lakes) {
					lakeDeltas[idx] = dataReader.readByte();
					lakeDeltas[idx + 1] = dataReader.readByte();
				} else if (borders) {
					borderDeltas[idx] = dataReader.readByte();
					borderDeltas[idx + 1] = dataReader.readByte();
				} else {
					curveDeltas[idx] = dataReader.readByte();
					curveDeltas[idx + 1] = dataReader.readByte();
				}
			}
		}
		dataReader.close();
		// The stream is closed and memory is collected before the next large load.
		System.gc();
	}

	/**
	 * Each name's characters are cast to bytes (keeping the low 8 bits) and packed into one flat
	 * buffer, with per-name lengths and ids in parallel arrays. readNodeName and drawNames rebuild
	 * text from that buffer through midlet.dekoduj.
	 */
	public void loadNames(String curveName) throws IOException {
		int namesSize = 0;
		int addressesSize;
		int curveCount = 0;
		// A name starting with 'w' fills the second list and biggestTowns. Layout: int name count,
		// int total text length, for the second list a byte count and that many indexes, then per
		// name a UTF string and a short id.
		boolean valid = curveName.charAt(0) == 'w';

		dataReader = new DataInputStream(getClass().getResourceAsStream(curveName));
		addressesSize = dataReader.readInt();
		namesSize = dataReader.readInt();
		if(valid){
			biggestTowns = new byte[dataReader.readByte()];
			for(int i = 0; i < biggestTowns.length; i++){
				biggestTowns[i] = dataReader.readByte();
			}
			altTextBytes = new byte[namesSize];
			altNameLens = new byte[addressesSize];
			nameIdsB = new short[addressesSize];
		}else{
			textBytes = new byte[namesSize];
			nameIdsA = new short[addressesSize];
			nameLens = new byte[addressesSize];
		}
		// curveCount is the running write position in the text buffer, so names are stored back to
		// back in file order.
		for (int i = 0; i < addressesSize; i++) {
			String  nm = dataReader.readUTF();
			int nmlen = nm.length();
			if(valid) {
				for(int j = 0; j < nmlen; j++) {
					altTextBytes[curveCount + j] = (byte)nm.charAt(j);
				}
				curveCount = curveCount + nmlen;
				altNameLens[i] = (byte) nmlen;
				nameIdsB[i] = dataReader.readShort();
			}else{
				for(int j = 0; j < nmlen; j++) {
					textBytes[curveCount + j] = (byte)nm.charAt(j);
				}
				curveCount = curveCount + nmlen;
				nameLens[i] = (byte) nmlen;
				nameIdsA[i] = dataReader.readShort();
			}
		}
		dataReader.close();
		System.gc();
	}

	/**
	 * Turns routeSteps into a Polish turn-by-turn text and shows it in routeAlert until dismissed,
	 * then returns to this canvas. weight is a road number, 0 meaning no road is attached; kind is
	 * the distance from a road step to the next one. Distances are gathered per road and written
	 * when the road changes or the route ends.
	 */
	public void showRouteDescription() {
		System.gc();
		String newline = "\n";
		short stepCount = (short) routeSteps.size();
		short prevRoad = 0;
		short lastRoadStep = 0;
		short segmentKm = 0;
		short totalKm = 0;
		short lastKm = 0;
		StringBuffer buffer = new StringBuffer();
		StringBuffer passed = new StringBuffer();
		boolean leavingMainRoad = false;
		boolean enteringMainRoad = false;
		boolean roadChange = false;
		boolean ridingAlong = false;
		buffer.append("( orientacyjny przebieg trasy )\n\n");
		for (short i = 0; i < stepCount; i++) {
			MapNode step = (MapNode) routeSteps.elementAt(i);
			// Steps without a road only contribute their name to the list of places passed, and
			// the last step never does.
			if (step.weight == 0) {
				if (step.name != null && i < stepCount - 1) {
					passed.append(passed.length() > 0 ? ", " : "").append(step.name);
				}
			} else {
				// A change of road number starts a new section; numbers below 100 count as main
				// roads, so crossing that line picks the leave or enter wording. 100 itself gives
				// neither.
				if (i != 0 && step.weight != prevRoad) {
					roadChange = true;
					if (prevRoad < 100 && step.weight > 100) {
						leavingMainRoad = true;
					}
					if (prevRoad > 100 && step.weight < 100) {
						enteringMainRoad = true;
					}
				}
				prevRoad = step.weight;
				String stepName = step.name != null && i != 0 ? step.name : "";
				if (!roadChange && i < stepCount - 1) {
					passed.append(stepName != "" && passed.length() > 0 ? ", " : "").append(stepName);
				}
			}
			if (i == 0) {
				buffer.append(">>> ").append(startName.toUpperCase()).append(' ').append(newline).append("Ruszasz");
				buffer.append(" drogą").append(" numer ").append(step.weight);
			}
			// Each road step after the first adds the distance stored on the previous road step,
			// so segmentKm grows as the route passes junctions.
			if (i != 0 && step.weight != 0 && i < stepCount - 1) {
				segmentKm += ((MapNode) routeSteps.elementAt(lastRoadStep)).kind;
			}
			if (i == stepCount - 1) {
				// If the final step has kind -1, this scans back to the nearest step whose kind is
				// above -1; otherwise lastKm stays 0.
				if (step.kind == -1) {
					// take the last known distance before the destination
					for (short j = i; j > -1 && (lastKm = ((MapNode) routeSteps.elementAt(j)).kind) <= -1; j--) {
					}
				}
				totalKm = (short) (totalKm + lastKm + segmentKm);
				buffer.append(passed.length() > 0 ? ", mijasz: " : "").append(passed.toString());
				buffer.append(" - odcinek liczy: ").append(lastKm + segmentKm).append(" km.");
				buffer.append(newline).append(">><< ").append(endName.toUpperCase())
						.append(" - Twój cel!");
				roadChange = false;
			}
			// Closes the previous section with its distance and passed places, then opens the next
			// one. The choice among wordings depends only on the step index modulo 2, 3, 4 or 5.
			if (roadChange) {
				totalKm += segmentKm;
				if (ridingAlong) {
					buffer.append(" - jedź nią przez ").append(segmentKm).append(" km ");
				}
				if (passed.length() > 0) {
					buffer.append(!ridingAlong ? ", mijasz: " : ", mijając: ").append((Object) passed);
				}
				if (!ridingAlong) {
					buffer.append(passed.length() > 0 ? " - odcinek: " : i % 5 == 0 ? ": " : " - pokonujesz ")
							.append(segmentKm).append(" km ");
				}
				buffer.append(newline).append("--> ")
						.append(step.name != null ? new StringBuffer().append(step.name).append(":").toString() : "")
						.append(leavingMainRoad ? i % 3 == 0 ? " zjeżdżasz" : " zjedź"
						: enteringMainRoad ? i % 2 == 0 ? " wjeżdżasz" : " wjedź"
						: i % 2 == 0 ? " skręcasz" : " skręć");
				buffer.append(step.name != null ? " tu" : "");
				// True only when the text ends with one of the three verbs ending in z, that is
				// when no place name followed; the next section then gets the 'ride along it for N
				// km' wording.
				ridingAlong = buffer.charAt(buffer.length() - 1) == 'z';
				buffer.append(" na").append(" drogę").append(i % 4 == 0 ? " numer " : " nr ").append(step.weight);
				segmentKm = 0;
				roadChange = false;
				leavingMainRoad = false;
				enteringMainRoad = false;
				passed.setLength(0);
			}
			// Remembered so the next road step can add this step's distance.
			if (step.weight != 0) {
				lastRoadStep = i;
			}
		}
		buffer.append(newline).append(newline).append("Łączna długość trasy: ok. ").append(totalKm)
				.append(" km.");
		routeAlert.setString(buffer.toString());
		routeAlert.setTimeout(Alert.FOREVER);
		display.setCurrent(routeAlert, this);
		System.gc();
	}

	/**
	 * Refills routeSteps from pathIdx and the endpoint fields. In order: the start point and the
	 * points along its curve up to the chosen junction; each junction with the points between it
	 * and the next; the points from the last junction to the end. kind holds each step's distance
	 * to what follows, weight the road number. Needs updateRoute's planning first.
	 */
	public void rebuildRoute() {
		short roadCount = (short)pathIdx.length;
		short entryIndex = -1;
		short tempIndex = -1;
		short finalIndex = -1;
		short [] resultTmp = null;
		boolean recalculateFinalDistance = false;
		boolean onMainRoad = false;
		boolean sameRoad = false;
		boolean startAtNode = false;
		boolean endAtNode = false;

		short [] routeInfo = new short[2];
		routeSteps.removeAllElements();
		// An endpoint that is itself a junction already appears in pathIdx, so it gets no separate
		// step or curve walk.
		for (short i = 0; i < nodeIds.length; i++) {
			if (startSegId == nodeIds[i]) {
				startAtNode = true;
			}
			if (endSegId == nodeIds[i]) {
				endAtNode = true;
			}
		}
		// Normal case; the else branch handles start and end on one curve with no junction.
		if (!recalcPending) {
			if (!startAtNode) {
				MapNode startStep = makeStep(true, startIndex);
				startStep.kind = (byte)segmentCost(true, (byte)(reverseStart ? 1 : 0));
				routeSteps.addElement(startStep);
				if(reverseStart){
					tempIndex = startSegs[1];
				}else{
					tempIndex = startSegs[0];
				}
				// Intermediate points are added only when the two indexes differ by more than one;
				// neighbours need none.
				if (Math.abs(startIndex - tempIndex) > 1) {
					walkSegments(primaryRoute, startNode, startIndex, tempIndex, false);
				}
			}

			// For each junction, decodeNodeId fills its coordinates, curve and point index, and
			// the curve joining it to the next junction is worked out.
			for (int i = 0; i < roadCount; i++) {
				short roadId = nodeIds[pathIdx[i]];
				decodeNodeId(roadId, false);
				short lastInfo = cursorPos[0];
				short roadInfo1 = cursorPos[1];
				short roadInfo3 = (short) Math.abs(currentSegment);
				short roadInfo4 = currentIndex;
				MapNode mapAddress = new MapNode(lastInfo, roadInfo1);
				if (i < roadCount -1){
					routeInfo[0] = pathIdx[i];
					routeInfo[1] = pathIdx[i+1];
					// Distance to the next junction is the stored edge weight; the last junction
					// instead gets the measured length along the end curve, unless the end is a
					// junction.
					mapAddress.kind = (byte)pathCost(routeInfo);
				}else if (!endAtNode) {
					mapAddress.kind = (byte)segmentCost(false, (byte)(reverseEnd ? 1 : 0));
				}
				mapAddress.name = readNodeName(roadId);

				if (i + 1 < pathIdx.length) {
					short nextRoadId = nodeIds[pathIdx[i + 1]];
					decodeNodeId(nextRoadId, false);
					short roadInfo5 = (short)Math.abs(currentSegment);
					// Two junctions with the same sign and curve number lie on one curve, so the
					// walk runs from this junction's index to the next one's.
					if ((roadId > 0 && nextRoadId > 0 || roadId < 0 && nextRoadId < 0) && roadInfo3 == roadInfo5) {
						if (roadId < 0) {
							onMainRoad = true;
						}
						entryIndex = currentIndex;
						sameRoad = true;
					}
					if (!sameRoad) {
						short ptx = cursorPos[0];
						short pty = cursorPos[1];
						// Otherwise the connecting curve is searched by coordinates: the main
						// layer first when either id is on it, then the regular layer.
						if (roadId < 0 || nextRoadId < 0) {
							recalculateFinalDistance = true;
						}
						if (recalculateFinalDistance) {
							resultTmp = findSegmentPath(true, lastInfo, roadInfo1, ptx, pty);
						}
						if (resultTmp != null) {
							onMainRoad = true;
						} else {
							resultTmp = findSegmentPath(false, lastInfo, roadInfo1, ptx, pty);
						}
						if(resultTmp != null){
							roadInfo3 = resultTmp[0];
							roadInfo4 = resultTmp[1];
							entryIndex = resultTmp[2];
						}
					}
					sameRoad = false;
					// Uses the layer flag and curve found above to pick the road number.
					mapAddress.weight = onMainRoad ? roadNumbers[roadInfo3] : roadIds[roadInfo3];
					routeSteps.addElement(mapAddress);
					// walkSegments appends the points between the two junctions, so they come
					// right after this junction's step.
					if(Math.abs(roadInfo4 - entryIndex) > 1) walkSegments(onMainRoad, roadInfo3, roadInfo4, entryIndex, false);
					onMainRoad = false;
					recalculateFinalDistance = false;
					resultTmp = null;
				} else {
					// The last junction is labelled with the end curve's road.
					mapAddress.weight = secondaryRoute ? roadNumbers[endNode] : roadIds[endNode];
					routeSteps.addElement(mapAddress);
				}
			}
			if (!endAtNode) {
				tempIndex = endIndex;
				MapNode firstStep = (MapNode) routeSteps.elementAt(0);
				// A single-junction route whose start step carried no road is given the end
				// curve's road, so the description has a road number.
				if (pathIdx.length == 1 && firstStep.weight == 0) {
					firstStep.weight = secondaryRoute ? roadNumbers[endNode] : roadIds[endNode];
				}

				decodeNodeId(endSegId, true);
				if(reverseEnd){
					finalIndex = endSegs[1];
				}else{
					finalIndex = endSegs[0];
				}
				// Walks from the junction's point on the end curve towards the end point, keeping
				// travel order.
				if (Math.abs(tempIndex - finalIndex) > 1) {
					walkSegments(secondaryRoute, endNode, finalIndex, tempIndex, false);
				}
				routeSteps.addElement(makeStep(false, tempIndex));
			}
		} else {
			// Start and end on one curve: the whole length is measured as the start step's
			// distance and the intermediate points are added in between.
			routeSteps.addElement(makeStep(true, startIndex));
			((MapNode)routeSteps.elementAt(0)).kind = (byte)walkSegments(primaryRoute, startNode, startIndex, endIndex, true);
			routeSteps.addElement(makeStep(false, endIndex));
		}
		// Cleared so the next rebuild follows the normal path unless updateRoute sets it again.
		recalcPending = false;
	}

	// Node ids encode the point index within a segment and the segment number;
	// negative ids refer to the main road layer.
	public void decodeNodeId(short nodeId, boolean keepCursor) {
		// Ids are read as decimal text. A positive id of 4 digits holds one digit of point index +
		// 1 followed by the segment number; 5 digits hold two digits of index. So 3017 is point 2
		// of segment 17. Negative ids start with -1 (one-digit index) or -2 (two-digit index):
		// -1517 is point 4 of segment 17, stored as currentSegment -17. cursorPos is filled only
		// when keepCursor is false.
		String idString = String.valueOf(nodeId);
		short roadId;
		short segmentId;
		boolean negative = false;

		if (nodeId < 0) {
			negative = true;
			if (idString.startsWith("-1")) {
				roadId = Short.parseShort(idString.substring(2, 3));
				segmentId = Short.parseShort(idString.substring(3));
			} else {
				roadId = Short.parseShort(idString.substring(2, 4));
				segmentId = Short.parseShort(idString.substring(4));
			}
		} else {
			if (idString.length() < 5) {
				roadId = Short.parseShort(idString.substring(0, 1));
				segmentId = Short.parseShort(idString.substring(1));
			} else {
				roadId = Short.parseShort(idString.substring(0, 2));
				segmentId = Short.parseShort(idString.substring(2));
			}
		}
		// The leading digits store the point index plus one, so 3 means point 2.
		short segmentIndex = (short) (roadId - 1);

		currentSegment = (short) (negative ? -segmentId : segmentId);
		currentIndex = segmentIndex;
		if (!keepCursor) {
			locateNode(negative, segmentId, segmentIndex);
		}
	}

	/**
	 * Arithmetic shift, so negative values round down: -1.5 becomes -2.
	 */
	public int fixedToInt(int value) {
		return value >> 16;
	}

	/**
	 * Compares the current route (pathIdx with the current reverse flags) with a route between two
	 * other candidate junctions and keeps the new one only when it is strictly cheaper. Cost is
	 * the sum of edge weights plus the measured length along an endpoint curve. That length is
	 * added only for an end whose direction flag would change, since it is the same on both sides
	 * otherwise.
	 */
	public void tryAlternative(boolean actOnStart,
			boolean actOnEnd, short newStartIdx, short newEndIdx) {
		short totalCost = pathCost(pathIdx);

		// Current route's cost along the start curve, for the direction in use now.
		if (startSegs[0] != startIndex && actOnStart != reverseStart) {
			totalCost += segmentCost(true, (byte)(reverseStart ? 1 : 0));
		}
		if (endSegs[0] != endIndex && actOnEnd != reverseEnd) {
			totalCost += segmentCost(false, (byte)(reverseEnd ? 1 : 0));
		}

		// Overwrites pathNodes and routeSteps; pathIdx keeps the current route until the
		// comparison is made.
		computePath(newStartIdx, newEndIdx);
		short altCost = pathCost(pathNodes);

		if (startSegs[0] != startIndex && actOnStart != reverseStart) {
			altCost += segmentCost(true, (byte)(actOnStart ? 1 : 0));
		}
		if (endSegs[0] != endIndex && actOnEnd != reverseEnd) {
			altCost += segmentCost(false, (byte)(actOnEnd ? 1 : 0));
		}

		// On a tie the current route stays.
		if (altCost < totalCost) {
			reverseStart = actOnStart;
			reverseEnd = actOnEnd;
			pathIdx = new short[pathNodes.length];
			System.arraycopy(pathNodes, 0, pathIdx, 0, pathNodes.length);
		}
	}

	/**
	 * Length along an endpoint's curve from its point to the junction in slot direction of
	 * startSegs or endSegs. Each piece's length is a rounded square root of dx² + dy², scaled by
	 * fixedScale and floored. Example: a piece of (3, 4) gives 5, times about 0.837 is 4.18,
	 * counted as 4.
	 */
	public short segmentCost(boolean isStartNode, byte direction) {
		short totalWeight = 0;
		boolean backwards = false;
		short localStartIndex;
		short localEndIndex;
		if (isStartNode) {
			locateNode(primaryRoute, startNode, startIndex);
			localStartIndex = startIndex;
			localEndIndex = (short) (localStartIndex - startSegs[direction]);
		} else {
			locateNode(secondaryRoute, endNode, endIndex);
			localStartIndex = endIndex;
			localEndIndex = (short) (localStartIndex - endSegs[direction]);
		}

		// A positive difference means the junction lies before the point, so the walk goes
		// backwards. Example: point 5, junction 2 gives 3 steps over 4, 3, 2; junction 7 gives -2,
		// turned into 2 steps over 6 and 7.
		if (localEndIndex > 0) {
			backwards = true;
		} else {
			localEndIndex = (short)-localEndIndex;
		}

		short prevWeight = cursorPos[0];
		short weight = cursorPos[1];

		// The loop ends one past the junction index, so exactly localEndIndex pieces are summed;
		// equal indexes give 0.
		for (int i = localStartIndex + (backwards ? -1 : 1); i != localStartIndex
		+ (backwards ? -(localEndIndex + 1) : localEndIndex + 1); i += backwards ? -1 : 1) {

			if (isStartNode) {
				locateNode(primaryRoute, startNode, (short)i);
			} else {
				locateNode(secondaryRoute, endNode, (short)i);
			}
			// cursorPos now holds point i; prevWeight and weight hold the previous point's x and
			// y.
			totalWeight += fixedToInt(fixedMul(fixedScale, fixedSqrt(toFixed((prevWeight - cursorPos[0]) * (prevWeight - cursorPos[0]) + (weight - cursorPos[1]) * (weight - cursorPos[1])))));
			prevWeight = cursorPos[0];
			weight = cursorPos[1];
		}
		return totalWeight;
	}

	/**
	 * Appends a step for every point strictly between newStartIdx and newEndIdx, in walking order,
	 * named through encodeNodeId and readNodeName. With calculateDistance it also returns the
	 * scaled length from the start point to the end point; otherwise it returns 0. The loop stops
	 * only on reaching newEndIdx, so the two indexes must differ.
	 */
	public short walkSegments(boolean actOnStart, short nodeIndex, short newStartIdx,
	short newEndIdx, boolean calculateDistance) {
		boolean backwards = newStartIdx > newEndIdx;
		short totalWeight = 0;
		MapNode routeStep;

		// Without this the distance would start from whatever cursorPos already held.
		if (calculateDistance) {
			locateNode(actOnStart, nodeIndex, newStartIdx);
		}

		short prevWeight = cursorPos[0];
		short weight = cursorPos[1];

		for (int i1 = newStartIdx + (backwards ? -1 : 1); i1 != newEndIdx; i1 += backwards ? -1 : 1) {

			locateNode(actOnStart, nodeIndex, (short)i1);

			short roadReference = encodeNodeId(actOnStart, nodeIndex, (short)i1);
			routeStep = new MapNode(cursorPos[0], cursorPos[1]);
			routeStep.name = readNodeName(roadReference);
			routeSteps.addElement(routeStep);
			if (calculateDistance) {
				totalWeight += fixedToInt(fixedMul(fixedScale, fixedSqrt(toFixed((prevWeight - cursorPos[0])
						* (prevWeight - cursorPos[0]) + (weight - cursorPos[1]) * (weight - cursorPos[1])))));
				prevWeight = cursorPos[0];
				weight = cursorPos[1];
			}
		}
		// Adds the last piece to the end point, which gets no step of its own.
		if (calculateDistance) {
			locateNode(actOnStart, nodeIndex, newEndIdx);
			totalWeight += fixedToInt(fixedMul(fixedScale, fixedSqrt(toFixed((prevWeight - cursorPos[0])
					* (prevWeight - cursorPos[0]) + (weight - cursorPos[1]) * (weight - cursorPos[1])))));
		}
		return totalWeight;
	}

	// Builds the node id for a point of a segment (inverse of decodeNodeId).
	public short encodeNodeId(boolean actOnStart,
			short nodeReference, short index) {
		// Example: regular layer, point 2 of curve 17 gives "3" + "0" + "17" = 3017; main layer,
		// point 3 of curve 17 gives "-1" + "4" + "17" = -1417. Both decode back to the same curve
		// and point.
		StringBuffer builder = new StringBuffer();
		short roadId = (short) (index + 1);
		if (actOnStart) {
			if (roadId < 10) builder.append("-1");
			else builder.append("-2");
			builder.append(roadId);
			builder.append(nodeReference);
		} else {
			builder.append(roadId);
			// Regular curve numbers are padded to three digits so decodeNodeId can split the index
			// digit from the curve number.
			if (nodeReference < 100) {
				if (nodeReference < 10)builder.append("00");
				else builder.append("0");
			}
			builder.append(nodeReference);
		}
		return Short.parseShort(builder.toString());
	}

	/**
	 * Sums absolute edge weights along consecutive node pairs of the list. For each pair it finds
	 * the first edge of the source node and scans it and the next 14 for the target; a pair with
	 * no edge found adds nothing. One node or fewer gives 0.
	 */
	public short pathCost(short [] segments) {
		short dist = 0;
		for (short i1 = 0; i1 < segments.length - 1; i1++) {
			for (short i2 = 0; i2 < edgeFrom.length; i2++) {
				if (edgeFrom[i2] == segments[i1]) {
					// edges of a node are stored together; scan the next 15
					for (short i3 = i2; i3 < i2 + 15; i3++) {
						if (edgeTo[i3] == segments[i1+1]) {
							dist += Math.abs(edgeWeights[i3]);
							break;
						}
					}
					break;
				}
			}
		}
		return dist;
	}

	/**
	 * Shifts into 16.16; values of 32768 or more in size do not fit in the int.
	 */
	public int toFixed(int value){
		return value <<16;
	}

	/**
	 * Rounded value / scale as a plain int. Example: 896 * 2 / 15 = 59.73 gives 60.
	 */
	public int toFixedScaled(int value, int scale){
		return fixedToInt(roundFixed(fixedDiv(toFixed(value), toFixed(scale))));
	}

	/**
	 * Rounds to a whole 16.16 number, halves away from zero: 1.5 becomes 2.0 and -1.5 becomes
	 * -2.0; 0 stays 0.
	 */
	public int roundFixed(int value){
		if(value > 0) {
			if((value & 0x00008000) != 0) {
				return (((value + 0x00010000) >> 16) << 16);
			} else {
				return ((value >> 16) << 16);
			}
		}
		value = -value;
		if((value & 0x00008000) != 0) {
			return -((((value + 0x00010000) >> 16) << 16));
		}
		return -(((value >> 16) << 16));
	}

	// direction: 1 right, 2 left, 3 up, 4 down
	public void scrollBy(int direction, int scale) {
		// Panning right stops once the map's right edge is within 20 pixels of the screen edge,
		// and down likewise with 15 pixels; left and up stop once the offset passes -20 or -15.
		switch (direction) {
		case 1:
			if (getWidth() < toScreenX(mapWidth) + 20) {
				offsetX+=scale;
			}
			break;
		case 2:
			if(offsetX > -20){
				offsetX-=scale;
			}
			break;
		case 3:
			if (offsetY > -15) {
				offsetY-=scale;
			}
			break;
		case 4:
			if (getHeight() < toScreenY(mapHeight) + 15) {
				offsetY+=scale;
			}
			break;
		default:
			break;
		}
		repaint();
	}

	/**
	 * The second argument is the pan distance in pixels; other game actions are ignored.
	 */
	public void handleNavKey(int keyAction, int delay) {
		switch (keyAction) {
		case Canvas.UP:scrollBy(3, delay);break;
		case Canvas.LEFT:scrollBy(2, delay);break;
		case Canvas.RIGHT:scrollBy(1, delay);break;
		case Canvas.DOWN:scrollBy(4, delay);break;
		default: break;
		}
	}

	/**
	 * Lowers the target's cost when going through this edge is cheaper and records the source as
	 * its predecessor; returns whether anything changed. A source still at 32700 can never lower a
	 * target, because adding a non-negative weight keeps it at 32700 or more.
	 */
	public boolean relaxEdge(short edgeIndex) {
		// Weights count by absolute value, so a byte -128 counts as 128.
		if ((Math.abs(edgeWeights[edgeIndex]) + nodeCost[edgeFrom[edgeIndex]]) < nodeCost[edgeTo[edgeIndex]]) {
			nodeCost[edgeTo[edgeIndex]] = (short)(Math.abs(edgeWeights[edgeIndex]) + nodeCost[edgeFrom[edgeIndex]]);
			predecessors[edgeTo[edgeIndex]] = edgeFrom[edgeIndex];
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Pushes the predecessor chain from nodeIndex back to the source onto routeSteps, without
	 * nodeIndex itself; recursion depth equals the path length. An unreachable node adds nothing.
	 */
	public void buildPath(short nodeIndex) {
		if (predecessors[nodeIndex] == -1) {
			return;
		}
		routeSteps.addElement(new Short(predecessors[nodeIndex]));
		buildPath(predecessors[nodeIndex]);
	}

	/**
	 * Menu opens the options list; help shows the help alert.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == menuCommand) {
			midlet.getName = true;
			midlet.showList("OPCJE", midlet.menuItem, null);
		} else if (command == helpCommand) {
			midlet.showAlert("pomoc");
		}
	}

	// Bellman-Ford: relax all edges until nothing changes
	public void computeShortestPaths(short source, short target) {
		// 32700 serves as infinity, and -1 as no predecessor.
		for (int i = 0; i < nodeCost.length; i++) {
			nodeCost[i] = 32700;
			predecessors[i] = -1;
		}
		// Each pass relaxes every edge in stored order; weights are taken as absolute values, so
		// passes stop once costs settle.
		nodeCost[source] = 0;
		while (true) {
			boolean changed = false;
			for (short i = 0; i < edgeFrom.length; i++) {
				changed |= relaxEdge(i);
			}
			if (!changed) {
				// An unreachable target gets an alert and an empty predecessor chain, which
				// computePath turns into a path of the source alone.
				if (predecessors[target] == -1) {
					Alert alert = new Alert("");
					alert.setString("Trasa nieosiągalna");
					display.setCurrent(alert, this);
				}
				buildPath(target);
				return;
			}
		}
	}

	/**
	 * Reads "crossy": short node count, short edge count, one short id per node, then for each
	 * node in order a byte edge count followed by that many (short target index, byte weight)
	 * pairs. A read error is ignored, leaving the arrays as far as they were filled.
	 */
	public void loadGraph(){
		int nodesAmount = 0;
		int edgesAmount = 0;
		int edgeIndex = 0;
		try{
			dataReader = new DataInputStream(getClass().getResourceAsStream("crossy"));
			nodesAmount = dataReader.readShort();
			edgesAmount = dataReader.readShort();
			nodeIds = new short[nodesAmount];
			nodeCost = new short[nodesAmount];
			predecessors = new short[nodesAmount];
			edgeFrom = new short[edgesAmount];
			edgeTo = new short[edgesAmount];
			edgeWeights = new byte[edgesAmount];
			for (int i = 0; i < nodesAmount; i++){
				nodeIds[i] = dataReader.readShort();
			}

			// The source of each edge is implied by the node whose block it appears in.
			for (short currentId = 0; currentId < nodesAmount; currentId++) {
				int currentEdgeCount = dataReader.readByte();
				for (int i = 0; i < currentEdgeCount; i++) {
					edgeFrom[edgeIndex] = currentId;
					edgeTo[edgeIndex] = dataReader.readShort();
					edgeWeights[edgeIndex] = dataReader.readByte();
					edgeIndex++;
				}
			}
			dataReader.close();
		}catch(Exception e){
		}
	}

	/**
	 * Runs the shortest-path search and leaves the route in pathNodes from source to target. Trace
	 * for s -> a -> b -> t: buildPath pushes b, a, s, so nPath is 4 and the loop writes s, a, b
	 * into slots 0 to 2 before t goes into slot 3. An unreachable target gives {source}.
	 */
	public void computePath(short source, short target) {
		if (nodeIds == null) {
			loadGraph();
		}
		routeSteps.removeAllElements();
		computeShortestPaths(source, target);
		int psn=0;
		// One slot for each predecessor pushed, plus the target.
		int nPath = routeSteps.size() + 1;
		pathNodes = new short[nPath];
		int mx = nPath - 1;
		// predecessors were collected from the target backwards
		while (psn < routeSteps.size()) {
			mx--;
			pathNodes[mx] = ((Short) routeSteps.elementAt(psn)).shortValue();
			psn++;
		}
		pathNodes[routeSteps.size()] = target;
		// Also covers the case where no predecessors were pushed and slot 0 was just given the
		// target.
		pathNodes[0] = source;
	}

	/**
	 * Load order: graph, the "mniejsze" names into the first list, "wojew" as regular roads,
	 * "krajowe" as main roads, the "wieksze" names into the second list with the biggest-town
	 * table, and the outline. A failing load stops the later ones silently, but the commands are
	 * still added.
	 */
	public void initData(){
		try {
			System.gc();
			loadGraph();
			loadNames("mniejsze");
			System.gc();
			loadRoadData("wojew");
			System.gc();
			loadRoadData("krajowe");
			System.gc();
			System.gc();
			loadNames("wieksze");
			System.gc();
			loadRoadData("Granice");
			resetView();
		} catch (Exception e) {
		}
		addCommand(menuCommand);
		addCommand(helpCommand);
		setCommandListener(this);
	}

	// Puts the coordinates of a point of a segment into cursorPos.
	public void locateNode(boolean roadBool, short index, short segmentIndex) {
		// Local startIndex shadows the field; it is the offset of this curve's first delta byte.
		short startIndex = 0;
		short x = 0;
		short y = 0;

		if (roadBool) {
			// Earlier curves only add their delta bytes to the offset; the curve itself applies
			// the first segmentIndex delta pairs to its head, capped at its length. Example:
			// counts [2, 3], curve 1, point 2: offset 4, deltas at 4-5 and 6-7. A curve index past
			// the last curve leaves (0, 0).
			for (short curveId = 0; curveId < mainRoadCounts.length; curveId++) {
				if (curveId < index) {
					startIndex += mainRoadCounts[curveId] * 2;
					continue;
				}
				x = mainRoadCoords[index * 2];
				y = mainRoadCoords[index * 2 + 1];
				short curveLength = (short) (mainRoadCounts[index] * 2);
				for (short i = 0; i < curveLength && i < segmentIndex * 2; i += 2) {
					x -= mainCurveDeltas[startIndex + i];
					y -= mainCurveDeltas[startIndex + i + 1];
				}
				break;
			}
		} else {
			for (int curveId = 0; curveId < curveCounts.length; curveId++) {
				if (curveId < index) {
					startIndex += curveCounts[curveId] * 2;
					continue;
				}
				x = curveCoords[index * 2];
				y = curveCoords[index * 2 + 1];
				for (int i = 0; i < curveCounts[index] * 2 && i < segmentIndex * 2; i += 2) {
					x -= curveDeltas[startIndex + i];
					y -= curveDeltas[startIndex + i + 1];
				}
				break;
			}
		}
		// Callers read cursorPos right away; the next locateNode or decodeNodeId call replaces it.
		cursorPos[0] = x;
		cursorPos[1] = y;
	}

	/**
	 * Chooses zoom 2 on screens wider than 124 pixels and minZoom otherwise, then centres the
	 * map's midpoint on the screen.
	 */
	public void resetView() {
		// Zeroed first because toScreenX and toScreenY subtract the current offset.
		offsetX = 0;
		offsetY = 0;
		if(getWidth() > 124){
			currentZoom = 2;
		}else{
			currentZoom = minZoom;
		}
		offsetX = toScreenX(mapWidth/2) - getWidth()/2;
		offsetY = toScreenY(mapHeight/2) - getHeight()/2;
	}

	/**
	 * The pound key toggles between pan mode and zoom mode and renames the first menu item to
	 * match. In zoom mode up and down change the zoom while left and right still pan.
	 */
	private void handleKey(int key, int delay1) {
		int action = getGameAction(key);
		if (key == KEY_POUND) {
			zoomMode = !zoomMode;
			midlet.menuItem[0] = zoomMode?"Przesuwanie" : "Lupa";
		}
		if (!zoomMode) {
			handleNavKey(action, delay1);
		} else {
			// Map coordinate under the screen centre, so changing the zoom keeps that point
			// centred. Example: width 128, offsetX 0, zoom 2 gives 64 * 15 / 2 = 480; at zoom 3
			// offsetX becomes round(3 * 480 / 15) - 64 = 32.
			int xo = (getWidth() / 2 + offsetX) * zoomBase / currentZoom;
			int yo = (getHeight() / 2 + offsetY) * zoomBase / currentZoom;
			switch (action) {
			case UP:
				// Zoom stays between minZoom and 36.
				if (currentZoom < 36) {
					currentZoom++;
					offsetX = toFixedScaled(currentZoom * xo, zoomBase) - getWidth() / 2;
					offsetY = toFixedScaled(currentZoom * yo, zoomBase) - getHeight() / 2;
				}
				repaint();
				break;
			case LEFT:
			case RIGHT:
				handleNavKey(action, delay1);
				break;
			case DOWN:
				if (currentZoom > minZoom) {
					currentZoom--;
					offsetX = toFixedScaled(currentZoom * xo, zoomBase) - getWidth() / 2;
					offsetY = toFixedScaled(currentZoom * yo, zoomBase) - getHeight() / 2;
				}
				repaint();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws one layer as polylines: the outline if outline is set, else the second-level borders,
	 * else rivers or lakes, else main or regular roads. The road layers set their own colour, the
	 * others use the caller's. At high zoom, road numbers are written at the midpoints of some
	 * pieces.
	 */
	public void drawRoads(boolean water,boolean lakesOrMainRoads, boolean borders,boolean outline) {
		short lastX = 0;
		short lastY = 0;
		short deltaOffset = 0;
		boolean drawNumber = false;
		byte [] curveLengthsRef = null;
		int curveCountRef;
		short[] curveCoordsRef;
		byte [] deltasRef;
		// The outline wins, drawn from (outlineX, outlineY). Otherwise the 'g',
		// 'r'/'j', main and regular layers follow in that order.
		if (outline) {
			curveCountRef = 1;
			curveCoordsRef = new short[]{outlineX, outlineY};
			deltasRef = outlineDeltas;
		} else if (borders) {
			curveCountRef = borderCoords.length;
			curveCoordsRef = borderCoords;
			curveLengthsRef = borderCounts;
			deltasRef = borderDeltas;
		} else if (water) {
			if (!lakesOrMainRoads) {
				curveCountRef = riverCoords.length;
				curveCoordsRef = riverCoords;
				curveLengthsRef = riverCounts;
				deltasRef = riverDeltas;
			} else {
				curveCountRef = lakeCoords.length;
				curveCoordsRef = lakeCoords;
				curveLengthsRef = lakeCounts;
				deltasRef = lakeDeltas;
			}
		} else if (lakesOrMainRoads) {
			graphics.setColor(0x660000);
			curveCountRef = mainRoadCoords.length;
			curveCoordsRef = mainRoadCoords;
			curveLengthsRef = mainRoadCounts;
			deltasRef = mainCurveDeltas;
		} else {
			graphics.setColor(0x336666);
			curveCountRef = curveCoords.length;
			curveCoordsRef = curveCoords;
			curveLengthsRef = curveCounts;
			deltasRef = curveDeltas;
		}
		// The coordinate array holds two shorts per curve, so vi / 2 is the curve index.
		for (int vi = 0; vi < curveCountRef; vi = vi + 2) {
			short curX = curveCoordsRef[vi];
			short curY = curveCoordsRef[vi + 1];
			short prevX = toScreenX(curX);
			short prevY = toScreenY(curY);

			int curveSize;
			if (outline) {
				curveSize = outlineDeltas.length;
			} else {
				// The outline's only curve uses all its delta bytes.
				curveSize = curveLengthsRef[vi / 2] * 2;
			}
			boolean first = true;
			// Each step subtracts the next delta pair from the running point and draws from the
			// previous projected point to the new one.
			for (int i = 0; i < curveSize; i = i + 2) {
				if (first) {
					lastX = toScreenX(curX -= deltasRef[deltaOffset]);
					lastY = toScreenY(curY -= deltasRef[deltaOffset + 1]);
					first = false;
				} else {
					prevX = lastX;
					prevY = lastY;
					lastX = toScreenX(curX -= deltasRef[deltaOffset + i]);
					lastY = toScreenY(curY -= deltasRef[deltaOffset + i + 1]);
				}
				graphics.drawLine(prevX, prevY, lastX, lastY);

				if (!water && !borders && !outline) {
					// road numbers are shown only when zoomed in, on some of the sections
					if(currentZoom > 22){
						if(((prevX-lastX) * (prevX-lastX) + (prevY-lastY) * (prevY-lastY)) >
						getWidth()/2 * (getHeight()/2)){
							drawNumber = true;
						}else if(curveSize < 4 && i%2 == 0){
							drawNumber = true;
						}else if(i%4 == 0){
							if(curveSize < 6){
								drawNumber = true;
							}else if(i%8 == 0){
								drawNumber = true;
							}
						}
					}
					if (drawNumber) {
						int lowBorder;
						if (prevX > lastX) {
							lowBorder = lastX + (prevX - lastX) / 2;
						} else {
							lowBorder = prevX + (lastX - prevX) / 2;
						}
						int highBorder;
						if (prevY > lastY) {
							highBorder = lastY + (prevY - lastY) / 2;
						} else {
							highBorder = prevY + (lastY - prevY) / 2;
						}
						if (lakesOrMainRoads) {
							graphics.drawString(String.valueOf(roadNumbers[vi/2]), lowBorder, highBorder, anchor);
						}else{
							graphics.drawString(String.valueOf(roadIds[vi/2]), lowBorder, highBorder, anchor);
						}
					}
					drawNumber = false;
				}
			}
			if (water && lakesOrMainRoads) {
				// close the lake outline
				short firstX = toScreenX(curveCoordsRef[vi]);
				short firstY = toScreenY(curveCoordsRef[vi + 1]);
				graphics.drawLine(firstX, firstY, lastX, lastY);
			}
			// Moves to the next curve's deltas in the shared delta array.
			deltaOffset += curveSize;
		}
	}

	/**
	 * Draws names from the second list at their positions: only the biggestTowns entries when
	 * biggestOnly is set, otherwise every entry. Each name's text offset is the sum of earlier
	 * lengths, and its position comes from decoding its id.
	 */
	public void drawNames(boolean biggestOnly){
		byte [] nameId = biggestOnly ? biggestTowns : altNameLens;
		for(int i = 0; i < nameId.length; i++){
			int nameIndex = biggestOnly ? biggestTowns[i] : i;
			byte [] reference = new byte [altNameLens[nameIndex]];
			int vi = 0;
			for(int g = 0; g < nameIndex; g++){
				vi += altNameLens[g];
			}
			System.arraycopy(altTextBytes, vi, reference, 0, reference.length);

			String nameRef = midlet.dekoduj(reference);

			// decodeNodeId with keepCursor false leaves the name's map position in cursorPos.
			decodeNodeId(nameIdsB[nameIndex], false);
			graphics.setFont(labelFont);
			drawLabel(nameRef, biggestOnly, cursorPos[0], cursorPos[1], false, false);
		}
	}

	/**
	 * Draws a square marker at a map point, with text when the rules below allow. The marker's
	 * top-left is placed using the 3-pixel size even when it then grows to 7 (big towns) or 4
	 * above zoom 3.
	 */
	public void drawLabel(String label, boolean biggest, short fromPosX, short fromPosY, boolean drawName, boolean showTempLabel){
		int iconSize = 3;
		int iconX = toScreenX(fromPosX) - iconSize/2;
		int iconY = toScreenY(fromPosY) - iconSize/2;
		if(currentZoom > 3){
			if(biggest){
				iconSize = 7;
			}else{
				iconSize = 4;
			}
		}
		// The selected label (showLabel with matching coordinates) always gets bold underlined
		// text.
		if(showLabel && labelX == fromPosX && labelY == fromPosY){
			graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
			graphics.drawString(label, iconX+iconSize, iconY, anchor);
			graphics.setFont(labelFont);
		}else if(showTempLabel && currentZoom < 8){
			graphics.setColor(0x993333);
			graphics.drawString(currentZoom < 2 ? label.substring(0, 3) : label, iconX+iconSize, iconY, anchor);
			graphics.setColor(0, 0, 0);
		}else if(currentZoom > 3 && (!showMediumTowns || !biggest) && (currentZoom >= 8 || !drawName)){
			if(drawName){
				graphics.setColor(130, 0, 0);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			}
			graphics.drawString(label, iconX+iconSize, iconY, anchor);
			graphics.setColor(0, 0, 0);
			graphics.setFont(labelFont);
		}
		graphics.fillRect(iconX, iconY, iconSize, iconSize);
	}

	/**
	 * Plans the route between the start and end points and rebuilds routeSteps. Each end has one
	 * or two candidate junctions; the pair of slot-0 candidates is computed first and each other
	 * pairing is tried through tryAlternative, which sets reverseStart and reverseEnd when it
	 * picks a slot-1 candidate.
	 */
	public void updateRoute() {
		boolean startAtNode = false;
		boolean endAtNode = false;
		short [] startIndices = planEndpoint(true);
		short [] endIndices = planEndpoint(false);

		// Same check as in rebuildRoute: whether each endpoint is itself a junction.
		for (short i = 0; i < nodeIds.length; i++) {
			if (startSegId == nodeIds[i]) {
				startAtNode = true;
			}
			if (endSegId == nodeIds[i]) {
				endAtNode = true;
			}
		}
		// When the two ends share a candidate junction, that junction is moved into slot 0 of
		// both, so the route becomes just that node.
		if (endIndices.length > 1 && startIndices[0] == endIndices[1]) {
			endIndices[0] = endIndices[1];
			endSegs[0] = endSegs[1];
		}
		if (startIndices.length > 1 && startIndices[1] == endIndices[0]) {
			startIndices[0] = startIndices[1];
			startSegs[0] = startSegs[1];
		}
		if (startIndices.length > 1 && endIndices.length > 1&& startIndices[1] == endIndices[1]) {
			endIndices[0] = startIndices[0] = startIndices[1];
			startSegs[0] = startSegs[1];
			endSegs[0] = endSegs[1];
		}
		// Same first junction: the route is that one node, with no search.
		if (startIndices[0] == endIndices[0]) {
			pathIdx = new short[] { startIndices[0] };
			reverseStart = false;
			reverseEnd = false;
			// Both points on the same curve number with no junction at either: rebuildRoute walks
			// straight along the curve.
			if (!startAtNode && !endAtNode && (startNode == endNode)) {
				recalcPending = true;
			}
		} else {
			// The slot-0 pairing is the baseline for tryAlternative.
			computePath(startIndices[0], endIndices[0]);
			pathIdx = new short[pathNodes.length];
			System.arraycopy(pathNodes, 0, pathIdx, 0, pathNodes.length);
			reverseStart = false;
			reverseEnd = false;
			// Only pairings that use a slot-1 candidate and join different junctions are tried.
			if (startIndices.length > 1) {
				if (endIndices.length > 1) {
					if (startIndices[0] != endIndices[1]) {
						tryAlternative(false, true,startIndices[0], endIndices[1]);
					}
					if (startIndices[1] != endIndices[0]) {
						tryAlternative(true, false,startIndices[1], endIndices[0]);
					}
					if (startIndices[1] != endIndices[1]) {
						tryAlternative(true, true,startIndices[1], endIndices[1]);
					}
				} else {
					if (startIndices[1] != endIndices[0]) {
						tryAlternative(true, false,startIndices[1], endIndices[0]);
					}
				}
			} else {
				if (endIndices.length > 1) {
					if (startIndices[0] != endIndices[1]) {
						tryAlternative(false, true,startIndices[0], endIndices[1]);
					}
				}
			}
		}
		// Set before rebuilding so the next paint draws the route.
		routeShown = true;
		rebuildRoute();
	}

	/**
	 * In busy mode it shows the splash image only while more than 55000 bytes are free, otherwise
	 * it drops it. Otherwise it draws, in order: outline in black, selected label, medium and big
	 * names, main roads, route, regular roads, rivers and lakes (blue on colour screens, dotted
	 * otherwise) and dotted black borders.
	 */
	public void paint(Graphics g) {
		this.graphics = g;
		graphics.setColor(0xffffee);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.setColor(0);
		if (busy) {
			System.gc();
			// bufferImage is created once, with the splash image's size, and then reused.
			if (Runtime.getRuntime().freeMemory() > 55000L) {
				if(midlet.signImage!=null){
					if(bufferImage == null){
						bufferImage = Image.createImage(midlet.signImage.getWidth(), midlet.signImage.getHeight());
					}
					bufferImage.getGraphics().drawImage(midlet.signImage, 0, 0, anchor);
					graphics.drawImage(bufferImage, (getWidth() - bufferImage.getWidth()) / 2,(getHeight() - bufferImage.getHeight()) / 2, anchor);
				}
			} else {
				midlet.signImage = null;
			}

			graphics.setColor(0xffffee);
			graphics.fillRect((getWidth() - 60) / 2,
					getHeight() - 15, 55,
					14);
			graphics.setColor(0);
			graphics.drawString("Chwileczkę...",
					(getWidth() - 60) / 2 + 2,
					getHeight() - 15, anchor);

		} else {

			graphics.setStrokeStyle(Graphics.SOLID);
			// The outline uses black, set just above.
			drawRoads(false, false, false, true);

			if (showLabel) {
				drawLabel(infoText, false, labelX, labelY, false, false);
			}
			if (showMediumTowns) {
				drawNames(false);
			}

			if (showBigTowns) {
				drawNames(true);
			}
			if (showMainRoads) {
				drawRoads(false, true, false, false);
			}

			// Drawn before the regular roads, so those are painted on top of it.
			if (routeShown) {
				drawPath();
			}

			if (showOtherRoads) {
				drawRoads(false, false, false, false);
			}
			if(display.isColor()){
				graphics.setColor(0,0,255);
			}else{
				graphics.setStrokeStyle(Graphics.DOTTED);
			}
			if (showRivers) {
				// Rivers and lakes load together on first display, and riverDeltas stands for
				// both.
				if(riverDeltas==null){
					try{
						System.gc();
						loadRoadData( "rzeki");
						System.gc();
						loadRoadData( "jeziora");
					}catch(Exception e){
					}
				}
				drawRoads(true, false, false, false);
				drawRoads(true, true, false, false);
			}
			if (showBorders) {
				graphics.setColor(0);
				graphics.setStrokeStyle(Graphics.DOTTED);
				// Borders load on first display, and a null borderDeltas marks them as not loaded
				// yet.
				if(borderDeltas==null){
					try{
						System.gc();
						loadRoadData("gr-woj");
					}
					catch(Exception e){
					}
				}
				drawRoads(false, false, true, false);
			}

		}
	}

	/**
	 * Draws the route as lines between consecutive steps, in red on colour screens, widened by
	 * four offset copies when other layers are visible. Step names are then drawn in black, with
	 * the first and last steps using the endpoint label rules in drawLabel.
	 */
	public void drawPath() {
		int nPath = routeSteps.size();

		if(display.isColor()){
			graphics.setColor(255, 0, 0);
		}
		for (int i = 0; i < nPath; i++) {
			MapNode currentStep = (MapNode) routeSteps.elementAt(i);
			if(i+1 < nPath){
				MapNode next = (MapNode) routeSteps.elementAt(i+1);
				short positionX0 = toScreenX(currentStep.posX);
				short positionY0 = toScreenY(currentStep.posY);
				short positionX1 = toScreenX(next.posX);
				short positionY1 = toScreenY(next.posY);
				graphics.drawLine(positionX0, positionY0, positionX1, positionY1);

				// thicker line when other layers are visible
				if(showRivers || showMainRoads || showOtherRoads || showBorders){
					graphics.drawLine(positionX0-1, positionY0+1, positionX1-1, positionY1+1);
					graphics.drawLine(positionX0+1, positionY0-1, positionX1+1, positionY1-1);
					graphics.drawLine(positionX0-1, positionY0-1, positionX1-1, positionY1-1);
					graphics.drawLine(positionX0+1, positionY0+1, positionX1+1, positionY1+1);
				}
			}
		}
		graphics.setColor(0,0,0);
		// A second pass, so names and markers are drawn over every route line.
		for (int i = 0; i < nPath; i++) {
			MapNode s = (MapNode) routeSteps.elementAt(i);
			if (s.name != null){
				drawLabel(s.name, false, s.posX, s.posY, true, i <= 0 || i >= nPath - 1);
			}
		}
	}
}
