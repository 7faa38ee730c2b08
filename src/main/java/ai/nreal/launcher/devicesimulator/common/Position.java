package ai.nreal.launcher.devicesimulator.common;

/**
 * A point on a screen of the given size.
 */
public final class Position {
    private final Point point;
    private final Size screenSize;

    public Position(Point point, Size screenSize) {
        this.point = point;
        this.screenSize = screenSize;
    }

    public Point getPoint() {
        return point;
    }

    public Size getScreenSize() {
        return screenSize;
    }
}
