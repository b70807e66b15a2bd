/*
 * Plain public-field holder pairing an Integer id with three strings.
 */
package com.dalretro.dalrelia.road;

public class DrawRoadCfg {
    public String fname;
    public String image;
    public String name;
    public Integer id;
}
