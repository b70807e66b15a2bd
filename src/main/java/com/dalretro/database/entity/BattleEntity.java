/*
 * Field holder for a race room: ids, race name, distance, type and two string flags.
 */
package com.dalretro.database.entity;

public class BattleEntity{
    public int roomid;
    public String hasSync;
    public String hadDown;
    public String racingname;
    public int distance;
    public int racingid;
    public int racetype;
}
