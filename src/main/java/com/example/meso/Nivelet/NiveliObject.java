/*
 * Plain mutable holder with one getter and setter per field and no logic of its own.
 * Nivelet.createLevels fills it, and createButtons and the click handlers read it.
 */
package com.example.meso.Nivelet;

/**
 * Holds the state of one map cell. level is the json file name that keys preferences and the test
 * file. emri names a string resource.
 */
public class NiveliObject {

    /**
     * Position in the level list, set by createLevels.
     */
    private int ID;
    /**
     * The three flags are independent. createButtons checks locked first, then ready.
     */
    private boolean isLocked;
    private boolean isReady;
    private boolean isOpened;
    /**
     * background and levelIcon are drawable names resolved at layout time.
     */
    private String background;
    private String levelIcon;
    /**
     * Read from preferences with a default of 0. Only the values 1, 2 and 3 show a heart image.
     */
    private int heartsFinished;
    private String level;
    private String emri;

    public void setEmri(String emri) {
        this.emri = emri;
    }

    public void setBackgroundRes(String background) {
        this.background = background;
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

    public void setLevel(String level) {
        this.level = level;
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

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public boolean isLocked() {
        return this.isLocked;
    }

    public void setReady(boolean isReady) {
        this.isReady = isReady;
    }

    public boolean isReady() {
        return this.isReady;
    }

    public void setOpened(boolean isOpened) {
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
