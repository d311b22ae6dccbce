/**
 * Holds a map point's short coordinates, a kind that starts at -1, a name and a weight.
 */
public class MapNode {

    public short posX, posY;
    public byte kind = -1;
    public String name; 
    public short weight; 

    public MapNode(short _x, short _y) {
        posX = _x;
        posY = _y;
    }
}
