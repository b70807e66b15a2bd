/*
 * Field holder for one game record; device id and round start at zero until set.
 */
package com.dalretro.database.entity;

public class OnOffGameEntity {
    public int gameId;
    public String stime;
    public int achievement;
    public String address;

    public int deviceId = 0;
    /**
     * 本次游戏所处的轮数
     */
    public int round = 0;
}
