package com.example.meso.Nivelet;

/**
 * Holds the state of one map cell. level is the json file name that keys preferences and the test
 * file. emri names a string resource. The isLocked, isReady and isOpened methods set the flag when
 * given an argument and read it when called without one.
 */
public class NiveliObject {

    private int ID;
    private boolean isLocked;
    private boolean isReady;
    private boolean isOpened;
    private String background;
    private String levelIcon;
    private int heartsFinished;
    private String level;
    private String emri;

    public void setEmri(String emri) {
        this.emri = emri;
    }

    public void setBackgroundRes(String string) {
        this.background = string;
    }

    public String getEmri() {
        return this.emri;
    }

    public int getID() {
        return this.ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String string) {
        this.level = string;
    }

    public void setLevelIcon(String resurseIcon) {
        this.levelIcon = resurseIcon;
    }

    public String getLevelIcon() {
        return this.levelIcon;
    }

    public String getBackgroundRes() {
        return this.background;
    }

    public void isLocked(boolean islocked) {
        this.isLocked = islocked;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public void isReady(boolean isReady) {
        this.isReady = isReady;
    }

    public boolean isReady() {
        return this.isReady;
    }

    public void isOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isOpened() {
        return this.isOpened;
    }

    public int getHeartsFinished(){
        return this.heartsFinished;
    }

    public void setHeartsFinished(int heartsFinished){
        this.heartsFinished = heartsFinished;
    }

}
