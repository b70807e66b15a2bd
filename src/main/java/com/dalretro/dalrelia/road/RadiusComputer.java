/*
 * Turns one table row into a screen-scaled radius, then gives the arc length for a turn angle on
 * that radius.
 */
package com.dalretro.dalrelia.road;

public class RadiusComputer {
    public int angle;
    public float radius;

    /*
    * 根据角度计算弧长
    * */
    public float calculateRadius(float degrees) {
        return (float)(degrees * Math.PI * radius / 180.0);
    }

    public void load(int angle, int c, int h, int targetDistance, int max) {
        // Example: the row 9, 850, 60 with width 720 gives (722500/120 + 30)/1000 ≈ 6.05, and
        // times 720/5 that is ≈ 871.3.
        radius = ((c * c) / (2.f * h) + (h / 2.f)) / 1000f;
        radius = radius * targetDistance / max;
        this.angle = angle;
    }
}
