/*
 * Shared numeric and string codes for the rest of the app. They cover permission ids, cell types,
 * folder and screen sides, background and transparency kinds, update and action message codes,
 * animation styles, missing-permission ids, launcher action ids, intent extra keys and size
 * limits. All are compile-time constants with no methods. Groups reuse numbers: SHORTCUT and
 * STLINE are both 2, and INVISIBLE and DEFAULT_TRANSPARENCY are both 0. A value therefore has
 * meaning only next to the group it came from.
 */
package apps.ipsofacto.swiftopen.utils;

public class Constants {

    // Permissions names and value
    public final static int PERMISSION_READ_CALL_LOG   = 0;
    /**
     * The seven permission ids run from 0 to 6 without repeats.
     */
    public final static int PERMISSION_RW_WIFI         = 1;
    public final static int PERMISSION_READ_WIFI       = 2;
    public final static int PERMISSION_WRITE_WIFI      = 3;
    public final static int PERMISSION_FLASHLIGHT      = 4;
    public final static int PERMISSION_WRITE_SETTINGS  = 5;
    public final static int PERMISSION_BLUETOOTH       = 6;

    // ----- Common ------------------------------------------

    // "Cell types"
    public final static int EMPTY       = 0;
    public final static int APP         = 1;
    public final static int SHORTCUT    = 2;
    public final static int ACTIVITY    = 3;
    /**
     * STLINE and LINE take the same values as SHORTCUT and ACTIVITY, and no cell type is 6;
     * APP_DRAWER is 7 and ALL_GRIDS_FOLDER is 8.
     */
    public final static int STLINE      = 2;
    public final static int LINE        = 3;
    public final static int GRID_FOLDER = 4;
    public final static int ALTTAB      = 5;
    public final static int ALL_GRIDS_FOLDER = 8;
    public final static int APP_DRAWER  = 7;

    // Folder types
    public final static int LEFT    = 0;
    /**
     * Folder sides skip 1, which TOP below takes as a position type, so left, top, right and
     * bottom are 0 to 3.
     */
    public final static int RIGHT   = 2;
    public final static int BOTTOM  = 3;

    // Position type
    public final static int TOP = 1;

    // Screen reserved space
    final public static int LEFT_FOLDERS        = 0;
    /**
     * Reserved-space ids number the sides differently from the folder codes: right is 1 here but 2
     * above, and top is 2 here but 1 as TOP, so the two sets are not interchangeable.
     */
    final public static int RIGHT_FOLDERS       = 1;
    final public static int TOP_FOLDERS         = 2;
    final public static int BOTTOM_FOLDERS      = 3;

    // Landscape directions
    public final static int LEFT_LAND           = 2;
    /**
     * Landscape directions run from 2 to 5 and overlap the portrait side codes; LEFT_LAND and
     * RIGHT are both 2.
     */
    public final static int RIGHT_LAND          = 3;
    public final static int TOP_LAND            = 4;
    public final static int BOTTOM_LAND         = 5;

    // Folder background type
    public final static int FOLDER_BACKGROUND         = 1;
    /**
     * Background types span 0 to 3, with 0 meaning no background.
     */
    public final static int NO_FOLDER_BACKGROUND      = 0;
    public final static int ROUND_FOLDER_BACKGROUND   = 2;
    public final static int SQUARE_FOLDER_BACKGROUND  = 3;

    // Transparency
    public final static int INVISIBLE                   = 0;
    /**
     * INVISIBLE and DEFAULT_TRANSPARENCY share 0, so a stored 0 cannot tell them apart.
     */
    public final static int DEFAULT_TRANSPARENCY        = 0;
    public final static int SEMITRANSPARENT             = 1;

    // EmptyBelow values
    public final static int TITLE                   = -1;
    /**
     * These are the only negative codes here, running from -1 to -3.
     */
    public final static int EMPTY_BELOW             = -2;
    public final static int SIDE                    = -3;

    // Update values - Common values for cells and border detectors
    public final static int UPDATE_CELL                 = 0;
    /**
     * Update codes skip 2 and 3, and the action types below continue at 8, so the two groups
     * together hold 0, 1 and 4 to 23 with no repeats.
     */
    public final static int UPDATE_SETTINGS             = 1;
    public final static int OPEN_SETTINGS               = 4;
    public final static int CLOSE                       = 5;
    public final static int UPDATE_SIZE_TABLET_MODE     = 6;
    public final static int UPDATE_BORDER_DETECTOR      = 7;

    // Animation type
    public final static int ANIMATION_NONE              = 0;
    /**
     * Animation styles run from 0 to 7 without gaps.
     */
    public final static int ANIMATION_STOCK             = 1;
    public final static int ANIMATION_REVEAL            = 2;
    public final static int ANIMATION_FADE              = 3;
    public final static int ANIMATION_SLIDE_LEFT        = 4;
    public final static int ANIMATION_SLIDE_UP          = 5;
    public final static int ANIMATION_SCALE_UP          = 6;
    public final static int ANIMATION_FADE_FAST         = 7;

    // Missing permissions
    public final static int ANY_MISSING_PERMISSION          = 0;
    /**
     * Missing-permission ids run from 0 to 8.
     */
    public final static int CALLS_MISSING_PERMISSION        = 1;
    public final static int CONTACTS_MISSING_PERMISSION     = 2;
    public final static int APPS_USAGE_MISSING_PERMISSION   = 3;
    public final static int TORCH_MISSING_PERMISSION        = 4;
    public final static int WIFI_MISSING_PERMISSION         = 5;
    public final static int WRITE_SETTINGS_MISSING_PERMISSION = 6;
    public final static int BLUETOOTH_MISSING_PERMISSION    = 7;
    public final static int ACCESSIBILITY_MISSING_PERMISSION = 8;

    // OnPosition values
    public final static int LEFT_POR     = 0;
    /**
     * Only left and right positions exist, as 0 and 1.
     */
    public final static int RIGHT_POR    = 1;

    // ----- Intent action names and values --------------------------------------

    // Action types
    public final static int UPDATE_BORDER_DETECTOR_POSITION = 8;
    public final static int UPDATE_BORDER_DETECTOR_ACTIONS  = 9;
    public final static int UPDATE_BORDER_DETECTOR_COLOR    = 10;
    public final static int ADD_BORDER_DETECTOR             = 11;
    public final static int REMOVE_BORDER_DETECTOR          = 12;
    public final static int TABLE_REMOVED                   = 13;
    public final static int TABLE_LIST_CHANGED              = 14;
    public final static int HIDE_BORDER_DETECTOR            = 15;
    public final static int SHOW_BORDER_DETECTOR            = 16;
    public final static int SWAP_CELLS                      = 17;
    public final static int SWAP_MULTIPLE_CELLS             = 18;
    public final static int START_FROM_SHOWCASE             = 19;
    public final static int START_FROM_ACCESSIBILITY        = 20;
    public final static int SEND_DETECTORS_INVISIBLE        = 21;
    public final static int SEND_DETECTORS_PAUSED           = 22;
    public final static int SEND_DETECTORS_RESUMED          = 23;

    // Accessibility intent filter name
    public final static String ACESSIBILITY_INTENT_FILTER   = "accessibility_intent_filter";

    // Folder showcase
    public final static String EXTRA_SHOWCASE_AFTER_DRAW_PERMISSION = "extra_showcase_after_draw_permission";
    /**
     * Unlike the codes around them, these two are string keys, matched by their text.
     */
    public final static String SHOWCASE_FOLDERS_SIDE = "showcase_folders_side";

    // Start sources
    public final static int START_FROM_BOOT          = 2;
    /**
     * Start sources use 2 and 3, while START_FROM_SHOWCASE and START_FROM_ACCESSIBILITY above hold
     * 19 and 20.
     */
    public final static int START_WITHOUT_SETTINGS   = 3;

    // Action names and values
    public final static int ACTION_ALTTAB             = 10;
    /**
     * Action ids start at 10 and rise by one through ACTION_EMAIL at 50. They reuse numbers of the
     * action types above, so ACTION_ALTTAB and UPDATE_BORDER_DETECTOR_COLOR are both 10.
     */
    public final static int ACTION_BACK               = 11;
    public final static int ACTION_HOME               = 12;
    public final static int ACTION_RECENT_APP         = 13;
    public final static int ACTION_RECENT_CALL        = 14;
    public final static int ACTION_DIRECT_CALL        = 15;
    public final static int ACTION_WEBSITE            = 16;
    public final static int ACTION_FILE               = 17;
    public final static int ACTION_FOLDER             = 18;
    public final static int ACTION_DUAL_APP           = 19;
    public final static int ACTION_INSTANT_PHOTO      = 20;
    public final static int ACTION_SWIFTOPEN_OFF      = 21;
    public final static int ACTION_PAUSE              = 22;
    public final static int ACTION_INVISIBLE_DETECTORS= 23;
    public final static int ACTION_TOGGLE_THEME       = 24;
    public final static int ACTION_TOGGLE_RESIZE      = 25;
    /**
     * The toggles keep the same sequence, 26 to 39, without the ACTION_ prefix.
     */
    public final static int TOGGLE_WIFI               = 26;
    public final static int TOGGLE_FLASH              = 27;
    public final static int TOGGLE_AUTOROTATE         = 28;
    public final static int TOGGLE_BLUETOOTH          = 29;
    public final static int TOGGLE_AIRPLANE           = 30;
    public final static int TOGGLE_HOTSPOT            = 31;
    public final static int TOGGLE_DATA               = 32;
    public final static int TOGGLE_BRIGHTNESS_SLIDER  = 33;
    public final static int TOGGLE_BRIGHTNESS_FULLSCREEN = 34;
    public final static int TOGGLE_VOLUME             = 35;
    public final static int TOGGLE_VOLUME_MULTIMEDIA  = 36;
    public final static int TOGGLE_VOLUME_ALARMS      = 37;
    public final static int TOGGLE_BRIGHTNESS_NO_LIFT = 38;
    public final static int TOGGLE_BRIGHTNESS_AUTO    = 39;

    // System actions
    public final static int ACTION_SYSTEM_BACK          = 40;
    /**
     * System actions continue from 40 to 46.
     */
    public final static int ACTION_SYSTEM_RECENTS       = 41;
    public final static int ACTION_SYSTEM_SPLIT_WINDOWS = 42;
    public final static int ACTION_SYSTEM_LOCKSCREEN    = 43;
    public final static int ACTION_SYSTEM_NOTIFICATIONS = 44;
    public final static int ACTION_SYSTEM_POWER_DIALOG  = 45;
    public final static int ACTION_SYSTEM_QUICK_SETTINGS= 46;

    // Contacts actions
    public final static int ACTION_VIEW_CONTACT       = 47;
    /**
     * Contact actions take 47 to 50, the highest action ids; ALPHA_SEMITRANSPARENT_DETECTOR below
     * is also 40, like ACTION_SYSTEM_BACK, but it is an alpha amount, not an action.
     */
    public final static int ACTION_DIRECT_SMS         = 48;
    public final static int ACTION_ADDRESS            = 49;
    public final static int ACTION_EMAIL              = 50;
    // Alpha of a semitransparent border detector
    public final static int ALPHA_SEMITRANSPARENT_DETECTOR = 40;

    // General limits
    public final static int MAX_DETECTORS_PER_ORIENTATION = 10;

    // Max allowed length for grid (folder) names
    public final static int MAXIMUM_GRID_NAME_LENGTH = 15;
}
