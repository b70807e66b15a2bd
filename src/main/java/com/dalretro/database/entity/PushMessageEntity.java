/*
 * Field holder for a pushed message: sequence, title, content, photo, type and URL.
 */
package com.dalretro.database.entity;

public class PushMessageEntity {
    public String seq;
    public String title;
    public String content;
    public String photo;
    public int msgType;
    public String url;
}
