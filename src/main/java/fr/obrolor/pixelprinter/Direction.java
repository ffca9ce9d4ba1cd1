package fr.obrolor.pixelprinter;

/**
 * Where an image stands. Image column x runs along (ux, 0, uz); image row y runs upward on walls,
 * and along (vx, 0, vz) on the flat UP (floor) and DOWN (ceiling). The wall's outward normal is
 * (-uz, ux): SOUTH faces +z.
 */
public enum Direction {
    SOUTH(1, 0, 0, 0), NORTH(-1, 0, 0, 0), EAST(0, -1, 0, 0), WEST(0, 1, 0, 0), UP(1, 0, 0, -1), DOWN(1, 0, 0, 1);

    public final int ux, uz, vx, vz;

    Direction(int ux, int uz, int vx, int vz) {
        this.ux = ux;
        this.uz = uz;
        this.vx = vx;
        this.vz = vz;
    }

    public boolean flat() { return vx != 0 || vz != 0; }

    public int[] at(int x, int y) {
        return flat() ? new int[] {x * ux + y * vx, 0, x * uz + y * vz} : new int[] {x * ux, y, x * uz};
    }
}
