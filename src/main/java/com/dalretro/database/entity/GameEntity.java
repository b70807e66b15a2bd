/*
 * Field holder for one match: device id, round, time string, achievement and address.
 */
package com.dalretro.database.entity;

/**
 * 比赛表
 */
public class GameEntity {
    public int deviceId;
    public int round;
    public String stime;
    public int achievement;
    public String address;
}
