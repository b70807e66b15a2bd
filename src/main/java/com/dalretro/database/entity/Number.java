/*
 * Field holder for a user entry: uid, head, belongto and username strings.
 */
package com.dalretro.database.entity;

public class Number {
    public String uid;
    public String head;
    public String belongto;
    public String username;
}
