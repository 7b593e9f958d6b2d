/*
 * Caches the launcher's user settings from the default SharedPreferences in plain fields, so
 * callers read them without touching preferences. Each updateX method rereads one key with a
 * fallback default, converting string choices through SettingsUtils where needed, and initSettings
 * runs them all once. Getters return only the cached value, so until initSettings or the matching
 * update runs, a field holds Java's default of 0, false or null. Setters change the cached value
 * in memory only and do not write it back to preferences. density is set in the constructor and
 * read by the updates for the drag threshold and tablet size.
 */
package apps.ipsofacto.swiftopen.Floating;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import apps.ipsofacto.swiftopen.R;
import apps.ipsofacto.swiftopen.utils.Prefs;
import apps.ipsofacto.swiftopen.utils.SettingsUtils;

public class SettingsFloatingWindow {
    /**
     * Read from key emptyP, with default 60; emptyL below uses its own key with the same default.
     */
    private int emptyP;

    private int emptyL;

    private String bDAppearance;

    /**
     * Derived by SettingsUtils.convertBDDrag. It has no setter, so only updateMoveThreshold
     * changes it.
     */
    private int moveThreshold;

    private int numberOfRows;

    private int numberOfColumns;

    /**
     * Passed through SettingsUtils.convertTransparency both on update and on set, so it holds the
     * converted value rather than the raw preference.
     */
    private int transparency;

    private int gridAnimation;

    private int launchAnimation;

    private int showAnimation;

    private int hideAnimation;

    private int hideAnimationDuration;

    private int showAnimationDuration;

    private int gridAnimationDuration;

    private int gridAnimationPropagation;

    /**
     * A converted code from SettingsUtils.convertFolderIconBackground, separate from
     * folder_icon_background_color below.
     */
    private int folder_icon_background;

    private int actionBarColor;

    /**
     * Refreshed only when backgroundChanged is true; otherwise it keeps its previous value, 0 if
     * it was never set.
     */
    private int backgroundColor;

    private int highlightColor;

    private int folder_icon_background_color;

    /**
     * Read from Prefs.isHighlightChanged; isCustomFolderBackground below comes from
     * Prefs.isFolderBackgroundChanged.
     */
    boolean isCustomHighlight;

    boolean isCustomFolderBackground;

    private int mainTable;

    private int xPosP;

    private int yPosP;

    private int xPosL;

    private int yPosL;

    private int widthTablet;

    private int heightTablet;

    private boolean isTabletMode;

    private boolean removeActionBar;

    private boolean noLabels;

    private boolean backgroundChanged;

    private Context mContext;

    private SharedPreferences settings;

    /**
     * Holds dm.densityDpi, the dots-per-inch count, not DisplayMetrics.density; the tablet size
     * defaults multiply it directly.
     */
    float density;

    DisplayMetrics dm;

    /**
     * Binds to the context's default preferences, so every update reads the app-wide preference
     * file.
     */
    public SettingsFloatingWindow(Context context) {
        mContext = context;
        this.settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        dm = mContext.getResources().getDisplayMetrics();
        this.density = dm.densityDpi;
    }

    /**
     * Loads every cached setting in a fixed sequence. The order has no effect, because no update
     * reads another field except density, which the constructor has already set.
     */
    public void initSettings() {
        Log.d("setfa", "vibra inici initSettings" + settings.getString("hapticFeedback", "Little"));
        updateEmptyP();
        updateEmptyL();
        updateBDAppearance();
        updateMoveThreshold();
        updateNumberOfRows();
        updateNumberOfColumns();
        updateTransparency();
        updateLaunchAnimation();
        updateShowAnimation();
        updateHideAnimation();
        updateGridAnimation();
        updateShowAnimationDuration();
        updateHideAnimationDuration();
        updateGridAnimationDuration();
        updateGridAnimationPropagation();
        updateFolderIconBackground();
        updateMainTable();
        updatexPosP();
        updateyPosP();
        updatexPosL();
        updateyPosL();
        updateWidthTablet();
        updateHeightTablet();
        updateIsTabletMode();
        updateRemoveActionbar();
        updateNoLabels();
        updateActionBarColor();
        updateBackgroundChanged();
        updateHighlightColor();
        updateFolderIconBackgroundColor();
        updateIsCustomHighlightColor();
        updateIsCustomFolderIconBackgroundColor();
    }

    /**
     * Only later calls to updateMoveThreshold, updateWidthTablet and updateHeightTablet see the
     * new value; results already cached are not recomputed.
     */
    public void setDensity(float density) {
        this.density = density;
    }

    public float getDensity() {
        return density;
    }

    public void updateEmptyP() {
        this.emptyP = settings.getInt("emptyP", 60);
    }

    public int getEmptyP() {
        return emptyP;
    }

    public void setEmptyP(int emptyP) {
        this.emptyP = emptyP;
    }

    public void updateEmptyL() {
        this.emptyL = settings.getInt("emptyL", 60);
    }

    public int getEmptyL() {
        return emptyL;
    }

    public void setEmptyL(int emptyL) {
        this.emptyL = emptyL;
    }

    public void updateBDAppearance() {
        // Kept as text with no conversion; the default is the string "thin line".
        this.bDAppearance = settings.getString("borderDetectorAppearance", "thin line");
    }

    public String getBDAppearance() {
        return bDAppearance;
    }

    public void setBDAppearance(String bDAppearance) {
        this.bDAppearance = bDAppearance;
    }

    public void updateMoveThreshold() {
        // The default string comes from resources. SettingsUtils.convertBDDrag turns the chosen
        // string and density into the integer threshold.
        String moveTh = settings.getString("borderDetectorDragTh", mContext.getResources().getString(R.string.val_bd_drag_th_default));
        this.moveThreshold = SettingsUtils.convertBDDrag(moveTh, density, mContext);
    }

    public int getMoveThreshold() {
        return moveThreshold;
    }

    public void updateNumberOfRows() {
        // Stored as a string preference. A value that is not a decimal integer makes parseInt
        // throw NumberFormatException, and the field then keeps its previous value.
        this.numberOfRows = Integer.parseInt(settings.getString("numberOfRows", "4"));
    }

    public int getNumberOfRows() {
        return numberOfRows;
    }

    public void setNumberOfRows(int numberOfRows) {
        this.numberOfRows = numberOfRows;
    }

    public void updateNumberOfColumns() {
        // Same string-to-int rule as the rows setting, with default 3.
        this.numberOfColumns = Integer.parseInt(settings.getString("numberOfColumns", "3"));
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    public int getTransparency() {
        return transparency;
    }

     public void setTransparency(int transparency) {
        // Expects the raw preference value and converts it, just as updateTransparency does.
        this.transparency = SettingsUtils.convertTransparency(transparency);
    }

    public void updateTransparency() {
        // The default raw value 0 goes through the same conversion as a stored value.
        int launcherTransp = settings.getInt("launcher_transparency", 0);
        this.transparency = SettingsUtils.convertTransparency(launcherTransp);
    }

    public void updateLaunchAnimation() {
        String animaLaunch = settings.getString("animation", mContext.getResources().getString(R.string.val_animation_launch_default));
        // The launch animation uses convertAnimation, while show, hide and grid use
        // convertLauncherAnimations, so the two groups come from different mappings.
        this.launchAnimation = SettingsUtils.convertAnimation(animaLaunch, mContext);
    }

    public void updateShowAnimation() {
        // Show, hide and grid choices share one converter, each with its own resource default.
        String show = settings.getString("show_launcher_animation", mContext.getResources().getString(R.string.val_animation_show_default));
        this.showAnimation = SettingsUtils.convertLauncherAnimations(show, mContext);
    }

    public void updateHideAnimation() {
        String hide = settings.getString("hide_launcher_animation", mContext.getResources().getString(R.string.val_animation_hide_default));
        this.hideAnimation = SettingsUtils.convertLauncherAnimations(hide, mContext);
    }

    public void updateGridAnimation() {
        String grid = settings.getString("open_grid_animation", mContext.getResources().getString(R.string.val_animation_grid_default));
        this.gridAnimation = SettingsUtils.convertLauncherAnimations(grid, mContext);
    }

    public void updateShowAnimationDuration() {
        // Durations are stored as ints, with defaults from integer resources.
        this.showAnimationDuration = settings.getInt("show_launcher_duration_animation", mContext.getResources().getInteger(R.integer.duration_show_default));
    }

    public void updateHideAnimationDuration() {
        this.hideAnimationDuration = settings.getInt("hide_launcher_animation_duration", mContext.getResources().getInteger(R.integer.duration_hide_default));
    }

    public void updateGridAnimationDuration() {
        this.gridAnimationDuration = settings.getInt("open_grid_animation_duration", mContext.getResources().getInteger(R.integer.duration_grid_default));
    }

    public void updateGridAnimationPropagation() {
        // Propagation is also read as an int, with its own resource default.
        this.gridAnimationPropagation = settings.getInt("open_grid_animation_propagation", mContext.getResources().getInteger(R.integer.duration_propagation_default));
    }

    public void updateFolderIconBackground() {
        String folder_icon_background = settings.getString("folder_icon_background", mContext.getResources().getString(R.string.val_background_folder_icon_default));
        // The local string shadows the field of the same name; only the converted int is stored.
        this.folder_icon_background = SettingsUtils.convertFolderIconBackground(folder_icon_background, mContext);
    }

    public int getLaunchAnimation() {
        return launchAnimation;
    }

    public int getShowAnimationDuration() {
        return showAnimationDuration;
    }

    public int getHideAnimationDuration() {
        return hideAnimationDuration;
    }

    public int getGridAnimationDuration() {
        return gridAnimationDuration;
    }

    public int getGridAnimationPropagation() {
        return gridAnimationPropagation;
    }

    public int getShowAnimation() {
        return showAnimation;
    }

    public int getHideAnimation() {
        return hideAnimation;
    }

    public int getGridAnimation() {
        return gridAnimation;
    }

    public int getFolderIconBackground() {
        return folder_icon_background;
    }

    /**
     * The animation setters take the preference string and convert it as the matching update does,
     * so callers pass the stored form, not the converted int.
     */
    public void setLaunchAnimation(String launchAnimation) {
        this.launchAnimation = SettingsUtils.convertAnimation(launchAnimation, mContext);
    }

    public void setShowAnimation(String animation) {
        this.showAnimation = SettingsUtils.convertLauncherAnimations(animation, mContext);
    }

    public void setHideAnimation(String animation) {
        this.hideAnimation = SettingsUtils.convertLauncherAnimations(animation, mContext);
    }

    public void setGridAnimation(String animation) {
        this.gridAnimation = SettingsUtils.convertLauncherAnimations(animation, mContext);
    }

    public void setShowAnimationDuration(int showAnimationDuration) {
        this.showAnimationDuration = showAnimationDuration;
    }

    public void setHideAnimationDuration(int hideAnimationDuration) {
        this.hideAnimationDuration = hideAnimationDuration;
    }

    public void setGridAnimationDuration(int gridAnimationDuration) {
        this.gridAnimationDuration = gridAnimationDuration;
    }

    public void setGridAnimationPropagation(int gridAnimationPropagation) {
        this.gridAnimationPropagation = gridAnimationPropagation;
    }

    public void setFolderIconBackground(String background) {
        folder_icon_background = SettingsUtils.convertFolderIconBackground(background, mContext);
    }

    public void updateMainTable() {
        // Key tableToLaunch holds a string; the default "0" gives 0, and non-numeric text throws
        // as with rows.
        this.mainTable = Integer.parseInt(settings.getString("tableToLaunch", "0"));
    }

    public int getMainTable() {
        return mainTable;
    }

    public void setMainTable(int mainTable) {
        this.mainTable = mainTable;
    }

    public int getxPosP() {
        return xPosP;
    }

    public int getyPosP() {
        return yPosP;
    }

    public int getxPosL() {
        return xPosL;
    }

    public int getyPosL() {
        return yPosL;
    }

    public int getWidthTablet() {
        return widthTablet;
    }

    public int getHeightTablet() {
        return heightTablet;
    }

    public boolean isTabletMode() {
        return isTabletMode;
    }

    public boolean getRemoveActionbar() {
        return removeActionBar;
    }

    public boolean getNoLabels() {
        return noLabels;
    }

    public void setxPosP(int xPosP) {
        this.xPosP = xPosP;
    }

    public void setyPosP(int yPosP) {
        this.yPosP = yPosP;
    }

    public void setxPosL(int xPosL) {
        this.xPosL = xPosL;
    }

    public void setyPosL(int yPosL) {
        this.yPosL = yPosL;
    }

    public void setWidthTablet(int widthTablet) {
        this.widthTablet = widthTablet;
    }

    public void setHeightTablet(int heightTablet) {
        this.heightTablet = heightTablet;
    }

    public void setTabletMode(boolean isTabletMode) {
        this.isTabletMode = isTabletMode;
    }

    public void setRemoveActionbar(boolean isRemoveActionbar) {
        this.removeActionBar = isRemoveActionbar;
    }

    public void setNoLabels(boolean noLabels) {
        this.noLabels = noLabels;
    }

    public void updatexPosP() {
        // The four tablet position keys each default to 0 when unset.
        this.xPosP = settings.getInt("xPosPTablet", 0);
    }

    public void updateyPosP() {
        this.yPosP = settings.getInt("yPosPTablet", 0);
    }

    public void updatexPosL() {
        this.xPosL = settings.getInt("xPosLTablet", 0);
    }

    public void updateyPosL() {
        this.yPosL = settings.getInt("yPosLTablet", 0);
    }

    public void updateWidthTablet() {
        // The default is 2.5 times densityDpi, so at 320 dpi an unset width becomes 800. The
        // height default below uses 3.5, giving 1120.
        widthTablet = settings.getInt("widthTablet", (int) (2.5 * density));
    }

    public void updateHeightTablet() {
        heightTablet = settings.getInt("heightTablet", (int) (3.5 * density));
    }

    public void updateIsTabletMode() {
        // The tablet mode, action bar removal and no-labels flags all default to false.
        isTabletMode = settings.getBoolean("tablet_mode", false);
    }

    public void updateRemoveActionbar() {
        removeActionBar = settings.getBoolean("actionbar_tablet_mode_checkbox_preference", false);
    }

    public void updateNoLabels() {
        noLabels = settings.getBoolean("no_labels", false);
    }

    public void updateActionBarColor() {
        // Falls back to the app's primary colour when no top bar colour is stored.
        actionBarColor = settings.getInt("top_bar_background", mContext.getResources().getColor(R.color.primary_color));
    }

    public int getActionBarColor() {
        return actionBarColor;
    }

    public boolean isBackgroundChanged() {
        return backgroundChanged;
    }

    public void updateBackgroundChanged() {
        // The flag comes from Prefs, not from the launcher_background key. The colour, with a
        // light cell default, is read only when the flag is set.
        this.backgroundChanged = Prefs.isLBackgroundChanged(mContext);
        if (backgroundChanged) {
            backgroundColor = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("launcher_background", mContext.getResources().getColor(R.color.cells_light_background));
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void updateHighlightColor() {
        // Defaults to the light highlighted cell colour, whatever the custom-highlight flag says.
        this.highlightColor = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("cell_highlight_color", mContext.getResources().getColor(R.color.cells_light_background_highlighted));
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void updateFolderIconBackgroundColor() {
        TypedValue typedValue = new TypedValue();
        // Resolves the current theme's folder_icon_background_color attribute as the fallback.
        // Passing true follows references, so data holds the final colour. If the theme lacks the
        // attribute, data stays 0.
        mContext.getTheme().resolveAttribute(R.attr.folder_icon_background_color, typedValue, true);
        
        this.folder_icon_background_color = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("folder_icon_background_color", typedValue.data);
    }

    public int getFolderIconBackgroundColor() {
        return folder_icon_background_color;
    }

    public void setFolderIconBackgroundColor(int folder_icon_background_color) {
        this.folder_icon_background_color = folder_icon_background_color;
    }

    public void updateIsCustomFolderIconBackgroundColor() {
        this.isCustomFolderBackground = Prefs.isFolderBackgroundChanged(mContext);
    }

    public boolean getIsCustomFolderIconBackgroundColor() {
        return isCustomFolderBackground;
    }

    public void updateIsCustomHighlightColor() {
        this.isCustomHighlight = Prefs.isHighlightChanged(mContext);
    }

    public boolean getIsCustomHighlightColor() {
        return isCustomHighlight;
    }

    public void setIsCustomHighlightColor(boolean isCustomHighlight) {
        this.isCustomHighlight = isCustomHighlight;
    }
}
