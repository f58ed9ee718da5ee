package com.example.meso;

public class ChangeLevelThread implements Runnable{

    private Nivelet_Activity activity;
    private int image;
    private String level;
    private int levelNr;

    /**
     * currentLevel is the level shown before the switch; goToLevel has already compared it with
     * level, so it is not needed again here.
     */
    public ChangeLevelThread(Nivelet_Activity activity, int image, String level, int levelNr, String currentLevel) {
        this.activity = activity;
        this.image = image;
        this.level = level;
        this.levelNr = levelNr;
    }

    /**
     * Touches views through changeLevel, so this must run on the UI thread even though it is a
     * Runnable.
     */
    @Override
    public void run() {

        activity.changeLevel(image, level, levelNr);

    }
}
