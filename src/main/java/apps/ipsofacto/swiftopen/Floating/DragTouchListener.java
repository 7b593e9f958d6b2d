/*
 * Carries one touch from the edge strip through the launcher grid to a launch on release. While
 * the views manager is in detector mode, events go to onTouchDetector and mark a gesture as
 * started; once the launcher shows, moves track which grid cell is under the finger, highlighting
 * cells, opening folders after their delay and stepping back a grid over the icon cell. The
 * release runs the action of the cell under the finger and returns the manager to detector mode.
 * onStopGesture clears the started flag so the following release launches nothing.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import apps.ipsofacto.swiftopen.CustomViews.CellView;
import apps.ipsofacto.swiftopen.SettingsActivityMain;
import apps.ipsofacto.swiftopen.utils.FolderData;
import apps.ipsofacto.swiftopen.utils.GridUtils;

public class DragTouchListener extends AbstractTouchListener {   // launchOnUp Listener

    /**
     * Set while detector-mode events arrive; a release in launcher mode does nothing unless it is
     * set.
     */
    private boolean isEventStarted = false;
    /**
     * True while a folder's delayed grid change is pending on mHandler.
     */
    boolean folderTimerOn = false;
    /**
     * Limits goBackOneGrid to once per entry onto the back icon.
     */
    boolean wasOverBackButton = false;
    /**
     * True until the first move after a release, when statusBarDelta is recomputed.
     */
    boolean isFirstTouch = true;
    Handler mHandler;

    int statusBarHeight;
    /**
     * Pixels added to raw Y so hit tests use the frame position from when the grid was measured.
     */
    int statusBarDelta = 0;

    int[] frameLoc = new int[2];

    public DragTouchListener(LauncherViewsManager viewsManager) {
        super(viewsManager.floatingLauncherAndDetector);
        mViewsManager = viewsManager;
        mHandler = new Handler(Looper.getMainLooper());

        statusBarHeight = (int) Math.ceil((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25) * viewsManager.floatingLauncherAndDetector.getResources().getDisplayMetrics().density);


    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // currentX, currentY, currentRow, currentColumn, nextApp and actionUpCounter are inherited
        // from AbstractTouchListener.
        currentX = event.getRawX();
        currentY = event.getRawY();

        if(mViewsManager.isDetector) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                mViewsManager.isGestureCancelled = false;
                mViewsManager.onTouchDetector(v, event);
                isEventStarted = true;
            } else {
                // A release while still in detector mode cancels the gesture and forces detector
                // mode again.
                mViewsManager.isGestureCancelled = true;
                mViewsManager.forceBecomeDetector();
            }
        }else if(event.getAction() == MotionEvent.ACTION_UP){

            actionUpCounter += 1;

            // A release without a started gesture, as after onStopGesture, is reported unhandled.
            if(!isEventStarted) {return false;} isEventStarted = false; //if gesture is nullized does nothing.

            mViewsManager.isGestureCancelled = true;
            // First-use path: opens the settings activity once, clears the flag, and after 1200 ms
            // hides the guide and returns to detector mode; nothing is launched.
            if(mViewsManager.floatingLauncherAndDetector.notifyShowcase) {
                //showcase message
                Intent intent = new Intent(mContext, SettingsActivityMain.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);

                mViewsManager.floatingLauncherAndDetector.notifyShowcase = false;//not show again
                //delay this
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mViewsManager.hideGuide();
                        mViewsManager.becomeDetector();
                    }
                }, 1200);
                return true;
            }

            float x = event.getRawX();
            // Release position in measured-grid coordinates, used for the icon hit test.
            float y = event.getRawY() + statusBarDelta;

            mViewsManager.touchOverIcon(false);
            int appIndex = GridUtils.getAppsIndexFromItsOrientation(currentRow, currentColumn, mViewsManager.isPortrait, mViewsManager.mSettings.getNumberOfRows(), mViewsManager.mSettings.getNumberOfColumns());
            if(appIndex < -3)
            {
                appIndex=-3; // Delete or edit can't be triggered
            }


                // -3 and -2 do nothing; -1 opens the settings activity only when released over the
                // icon; any cell index hands that cell's tag to performAction.
                switch (appIndex) {

                    case -3:
                    case -2:
                        break;
                    case -1:

                        //checking to discard undesired launch
                        if(mViewsManager.overIcon((int) x, (int) y)) {

                            Intent intent = new Intent(mContext, SettingsActivityMain.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP|
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                    .addCategory(Intent.CATEGORY_LAUNCHER);

                            nextApp = mViewsManager.getIcon();
                            startActivitySafely(intent);

                        }

                        break;
                    default:
                        nextApp = mViewsManager.getCurrentCell(appIndex);
                        Object tag = nextApp.getTag();

                        performAction(tag);
                }

            if (nextApp != null) {
                // Stops any animation left on the chosen cell view before detector mode returns.
                nextApp.clearAnimation();
            }

            mViewsManager.becomeDetector();

            // -2 marks no cell, so the first findCell result of the next gesture normally differs
            // and counts as a cell change.
            currentRow = -2;
            currentColumn = -2;
            isFirstTouch = true;

        }else {
            // Here is not a click or a long click, is a pass trough events, lenient timing.
            if(!mViewsManager.isGridMeasured())
            {
                // Until the grid is measured no cell can be found, so events are consumed without
                // effect.
                return true;
            }

            // Recomputed once per gesture as the measured top for this orientation minus the
            // current frame top. Example: measured top 72 and current top 0 give a delta of 72, so
            // raw y 300 is tested as 372.
            if(isFirstTouch) {
                //set here statusBarDelta
                mViewsManager.frame.getLocationOnScreen(frameLoc);
                int currentTop = frameLoc[1];
                if (mViewsManager.isPortrait) {
                    statusBarDelta = mViewsManager.mGridManager.topWhenMeasuredP - currentTop;
                }else{
                    statusBarDelta = mViewsManager.mGridManager.topWhenMeasuredL - currentTop;
                }
                isFirstTouch = false;
            }

            // Previous cell, kept to tell a move within one cell from a move onto a new one.
            int tempColumn = currentColumn;
            int tempRow = currentRow;
            int[] rowColseq = mViewsManager.findCell((int) event.getRawX(), (int) event.getRawY() + statusBarDelta);

            currentRow = rowColseq[0];
            currentColumn = rowColseq[1];

            //if over the same cell
            if (tempColumn == currentColumn && tempRow == currentRow) {
                // if it is on the buttons' cells
                if (((mViewsManager.isPortrait && currentRow == -1) || (!mViewsManager.isPortrait && currentColumn == -1)) && !wasOverBackButton) {

                    // If is over the icon
                    if(mViewsManager.overIcon((int) event.getRawX(), (int) event.getRawY() + statusBarDelta)) {
                        // The back-icon cells are row -1 in portrait and column -1 in landscape;
                        // entering the icon steps back one grid once and marks the icon touched.
                        wasOverBackButton = true;
                        mViewsManager.goBackOneGrid();
                        mViewsManager.touchOverIcon(true);

                    }


                }
                else if(((mViewsManager.isPortrait && currentRow == -1) || (!mViewsManager.isPortrait && currentColumn == -1)) && !mViewsManager.overIcon((int) event.getRawX(), (int) event.getRawY() + statusBarDelta)){
                    // Leaving the icon within the same cell re-arms the back step.
                    wasOverBackButton = false;
                    mViewsManager.touchOverIcon(false);
                }
            } else {

                int appIndex = GridUtils.getAppsIndexFromItsOrientation(currentRow, currentColumn, mViewsManager.isPortrait, mViewsManager.mSettings.getNumberOfRows(), mViewsManager.mSettings.getNumberOfColumns());
                // A real cell: any back-icon state is cleared and a pending folder timer is
                // cancelled before the new cell is handled.
                if (appIndex >= 0) {
                    if(wasOverBackButton) {wasOverBackButton = false; mViewsManager.touchOverIcon(false);}
                    CellView currentCell = mViewsManager.getCurrentCell(appIndex);
                    final Object tag = currentCell.getTag();
                    if (folderTimerOn) {
                            mHandler.removeCallbacksAndMessages(null);

                            mViewsManager.hideTimer();
                            folderTimerOn = false;

                    }

                    if (tag instanceof FolderData) {


                        // A folder opens after its own delay; a positive time highlights the cell
                        // and shows a countdown, while 0 still posts the change, which then runs
                        // on a later pass of the main loop.
                        final int timeBeforeLaunch = ((FolderData) tag).getTime();
                        folderTimerOn = true;
                        final CellView temp;
                        if(timeBeforeLaunch > 0) {
                            //Make visible what is over
                            mViewsManager.highlightCell(currentCell);
                            temp = currentCell;
                        }else{temp = null;}

                        //start timer
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if(temp != null) {temp.resetBackground();}
                                folderTimerOn = false;
                                mViewsManager.removeAllHighlights();
                                mViewsManager.changeGrid(((FolderData) tag).getTableId());
                                currentRow = -1;
                                currentColumn = -1;
                                mViewsManager.hideTimer();

                            }
                        }, timeBeforeLaunch);

                        if(timeBeforeLaunch > 0) {
                            mViewsManager.showTimer(timeBeforeLaunch);
                        }
                    }
                    else{
                        // Other cells are only highlighted; launching waits for the release.
                        mViewsManager.highlightCell(currentCell);
                    }

                } else {

                    // Outside any cell: the highlight is cleared, over the icon the grid steps
                    // back once per entry, elsewhere the back state resets, and any folder timer
                    // is cancelled.
                    mViewsManager.highlightCell(null);
                    if(mViewsManager.overIcon((int) event.getRawX(), (int) event.getRawY() + statusBarDelta) && !wasOverBackButton) {
                        //When on the back button the "button" will be highlighted
                        mViewsManager.goBackOneGrid();
                        wasOverBackButton = true;
                        mViewsManager.touchOverIcon(true);
                    }else{
                        wasOverBackButton = false;
                        mViewsManager.touchOverIcon(false);
                    }


                    if (folderTimerOn) {
                        mHandler.removeCallbacksAndMessages(null);
                        mViewsManager.hideTimer();
                        folderTimerOn = false;
                    }

                }
            } // End if appIndex from changing cell / same cell
        } // End if on Detector listener/ on launch listener

        // Every event except a release without a started gesture is consumed.
        return true;
    }

    @Override
    public void onStopGesture(){
        // Called when the gesture is stopped elsewhere; the next release then takes the early
        // return in onTouch.
        isEventStarted = false; // disable gesture
        wasOverBackButton = false;
    }
}
