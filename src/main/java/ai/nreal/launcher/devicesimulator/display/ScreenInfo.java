/*
 * Describes a screen by content rectangle, orientation flag and name, with no setters. Rotating
 * returns a new instance with the rect's axes swapped only when the rotation's parity changes, and
 * otherwise returns the same instance.
 */
package ai.nreal.launcher.devicesimulator.display;

import android.graphics.Rect;

public final class ScreenInfo {
    private final Rect contentRect; // device size, possibly cropped
    private final boolean rotated;
    private String name;

    public ScreenInfo(Rect contentRect, boolean rotated, String name) {
        this.contentRect = contentRect;
        this.rotated = rotated;
        this.name=name;
    }

    public String getName() {
        return name;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public ScreenInfo withRotation(int rotation) {
        // Odd rotation values such as 1 and 3 count as rotated: going from unrotated to rotation 1
        // flips the rect, while rotation 2 returns this.
        boolean newRotated = (rotation & 1) != 0;
        return rotated != newRotated ? new ScreenInfo(Screen.flipRect(contentRect), newRotated, name) : this;
    }
}
