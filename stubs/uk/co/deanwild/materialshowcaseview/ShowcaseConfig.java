package uk.co.deanwild.materialshowcaseview;

/**
 * Stand-in for MaterialShowcaseView's ShowcaseConfig (library not served): only the delay a
 * MaterialShowcaseSequence waits before showing each item.
 */
public class ShowcaseConfig {

    long mDelay;

    public void setDelay(long delay) {
        mDelay = delay;
    }
}
