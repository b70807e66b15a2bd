/*
 * Plain data holder for a response made of a numeric code and a list of races, each race carrying
 * an id, name, room id, race type and distance; it has only getters and setters and no logic.
 */
package com.dalretro.thread;

import java.util.List;

public class GameThreadBean {

    private int code;
    /**
     * Null until setRaces is called; the setter stores the caller's list reference as it is.
     */
    private List<RacesBean> races;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<RacesBean> getRaces() {
        return races;
    }

    public void setRaces(List<RacesBean> races) {
        this.races = races;
    }

    /**
     * Declared static, so a RacesBean can be created without an enclosing GameThreadBean instance.
     */
    public static class RacesBean {

        private int racingid;
        private String racingname;
        private int roomid;
        private int racetype;
        private int distance;

        public int getRacingid() {
            return racingid;
        }

        public void setRacingid(int racingid) {
            this.racingid = racingid;
        }

        public String getRacingname() {
            return racingname;
        }

        public void setRacingname(String racingname) {
            this.racingname = racingname;
        }

        public int getRoomid() {
            return roomid;
        }

        public void setRoomid(int roomid) {
            this.roomid = roomid;
        }

        public int getRacetype() {
            return racetype;
        }

        public void setRacetype(int racetype) {
            this.racetype = racetype;
        }

        public int getDistance() {
            return distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }
    }
}
