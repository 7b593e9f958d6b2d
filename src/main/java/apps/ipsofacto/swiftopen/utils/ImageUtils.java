package apps.ipsofacto.swiftopen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Colour and bitmap helpers shared by the launcher and the settings screens. Icons are stored in
 * the database as PNG bytes, so most of these convert between bytes, bitmaps and drawables.
 */
public class ImageUtils {

    /**
     * Folder icon backgrounds, as SettingsUtils.convertFolderIconBackground numbers them.
     */
    private static final int FOLDER_BACKGROUND_NONE = 0;
    private static final int FOLDER_BACKGROUND_FOLDER = 1;
    private static final int FOLDER_BACKGROUND_CIRCLE = 2;
    private static final int FOLDER_BACKGROUND_SQUARE = 3;

    /**
     * Letter tile size in dp. 48dp is the cell icon's base size, so a tile is not scaled down.
     */
    private static final int CONTACT_TILE_DP = 48;
    private static final int CONTACT_TILE_HIGHRES_DP = 96;

    /**
     * Letter tile colours. The same contact always gets the same one, so its tile does not change
     * colour between screens.
     */
    private static final int[] CONTACT_TILE_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFA1887F, 0xFF90A4AE
    };

    /**
     * Replaces the colour's alpha. The alpha is 0-255, as SettingsUtils.convertTransparency
     * gives it, so any alpha the colour already had is dropped.
     */
    public static int addTransparencyToColor(int color, int alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, not copied. Other drawables are drawn at
     * their intrinsic size; drawables without one (a plain colour) get a 1x1 bitmap. Null gives
     * null, which CellView shows as an empty cell: a contact cell whose contact was deleted falls
     * back to its action's icon, and contact actions have none.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * PNG, like every icon already in the database. PNG is lossless, so the quality is ignored.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Decodes the bytes from offset to the end. Null or empty bytes, CellData's default, give
     * null, as do bytes that are not an image. The context is not needed to decode a bitmap; it
     * is taken so this and byteArrayToDrawable are called the same way.
     */
    public static Bitmap byteArrayToBitmap(byte[] bytes, Context context, int offset) {
        if (bytes == null || bytes.length <= offset) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, offset, bytes.length - offset);
    }

    /**
     * Same as byteArrayToBitmap, wrapped with the context's resources so it is drawn at the
     * screen's density. Null when there is no image.
     */
    public static Drawable byteArrayToDrawable(byte[] bytes, Context context, int offset) {
        Bitmap bitmap = byteArrayToBitmap(bytes, context, offset);
        if (bitmap == null) {
            return null;
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Draws the badge over the bottom right corner of a copy of the bitmap; the source may be
     * immutable and shared, so it is never drawn on. The badge takes scale of each side, e.g.
     * 0.5 covers a quarter of the icon.
     */
    public static Bitmap addSmallImageToBitmap(Bitmap bitmap, Drawable badge, float scale) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = result.getWidth();
        int height = result.getHeight();
        int badgeWidth = Math.round(width * scale);
        int badgeHeight = Math.round(height * scale);
        Canvas canvas = new Canvas(result);
        // The badge may be a drawable other code also draws, so its bounds are put back.
        Rect oldBounds = badge.copyBounds();
        badge.setBounds(width - badgeWidth, height - badgeHeight, width, height);
        badge.draw(canvas);
        badge.setBounds(oldBounds);
        return result;
    }

    /**
     * A square tile in a colour picked by the id, with the letter in its centre. preferHighres
     * doubles the size, matching the high resolution contact photos.
     */
    public static Bitmap generateContactImage(Context context, String id, char letter, boolean preferHighres) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round((preferHighres ? CONTACT_TILE_HIGHRES_DP : CONTACT_TILE_DP) * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // hashCode can be negative, and Math.abs(Integer.MIN_VALUE) still is, hence the mask.
        int colorIndex = (id == null ? 0 : id.hashCode() & 0x7FFFFFFF) % CONTACT_TILE_COLORS.length;
        canvas.drawColor(CONTACT_TILE_COLORS[colorIndex]);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextSize(size * 0.5f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String text = String.valueOf(Character.toUpperCase(letter));
        // The baseline is moved down by half the text's height so the letter is centred
        // vertically, not sitting on the middle line.
        Rect textBounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, size / 2f, size / 2f + textBounds.height() / 2f, textPaint);
        return bitmap;
    }

    /**
     * The contact's photo, or its letter tile when it has none, with a badge for the cell's
     * action so a call and a message cell of one contact can be told apart. contactUri may be a
     * contact or a lookup URI. Always a BitmapDrawable, which some callers rely on.
     *
     * @param id   the contact id or lookup key, which picks the tile colour
     * @param type the cell type: 15 call, 47 view, 48 SMS, 49 map, 50 e-mail
     */
    public static BitmapDrawable contactIDtoDrawable(String contactUri, Context context, String id,
                                                     char firstLetter, int type, boolean preferHighres) {
        Bitmap bitmap = null;
        try {
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), Uri.parse(contactUri), preferHighres);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // Thrown for a URI the contacts provider does not know; the tile is used instead.
            e.printStackTrace();
        }
        if (bitmap == null) {
            bitmap = generateContactImage(context, id, firstLetter, preferHighres);
        }

        int badgeResource = getContactActionBadge(type);
        if (badgeResource != 0) {
            bitmap = addSmallImageToBitmap(bitmap, context.getResources().getDrawable(badgeResource), 0.4f);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Platform icons, so the badges need no resources of the app's own. Viewing the contact gets
     * none: the photo alone already says it.
     */
    private static int getContactActionBadge(int type) {
        switch (type) {
            case 15:
                return android.R.drawable.sym_action_call;
            case 48:
                return android.R.drawable.sym_action_chat;
            case 49:
                return android.R.drawable.ic_dialog_map;
            case 50:
                return android.R.drawable.sym_action_email;
            default:
                return 0;
        }
    }

    /**
     * Puts the folder's icon on a background of the given colour and shape, as
     * SettingsUtils.convertFolderIconBackground numbers them: 0 none, 1 folder, 2 circle,
     * 3 square. The icon is shrunk to fit inside the shape; with no background it is returned as
     * is. A null icon (undecodable bytes) gives the background alone, at cell icon size.
     */
    public static Bitmap generateFolderIcon(Bitmap icon, Context context, int color, int shape) {
        if (shape == FOLDER_BACKGROUND_NONE && icon != null) {
            return icon;
        }
        int width;
        int height;
        if (icon != null) {
            width = icon.getWidth();
            height = icon.getHeight();
        } else {
            width = height = Math.round(CONTACT_TILE_DP * context.getResources().getDisplayMetrics().density);
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);

        // The part of the background the icon is drawn into, as fractions of the result.
        RectF iconArea;
        switch (shape) {
            case FOLDER_BACKGROUND_CIRCLE: {
                float radius = Math.min(width, height) / 2f;
                canvas.drawCircle(width / 2f, height / 2f, radius, paint);
                // The largest square inside a circle is about 70% of its diameter, so 60% keeps
                // the icon's corners off the edge.
                iconArea = insetRect(width, height, 0.2f, 0.2f, 0.2f, 0.2f);
                break;
            }
            case FOLDER_BACKGROUND_SQUARE: {
                float corner = Math.min(width, height) * 0.1f;
                canvas.drawRoundRect(new RectF(0, 0, width, height), corner, corner, paint);
                iconArea = insetRect(width, height, 0.15f, 0.15f, 0.15f, 0.15f);
                break;
            }
            case FOLDER_BACKGROUND_FOLDER:
                canvas.drawPath(getFolderPath(width, height), paint);
                // Below the tab, so the icon sits in the folder's body.
                iconArea = insetRect(width, height, 0.2f, 0.3f, 0.2f, 0.1f);
                break;
            default:
                iconArea = new RectF(0, 0, width, height);
                break;
        }

        if (icon != null) {
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(icon, null, fitCentre(icon.getWidth(), icon.getHeight(), iconArea), bitmapPaint);
        }
        return result;
    }

    /**
     * A folder silhouette: a tab on the top left and a body below it, both slightly rounded.
     */
    private static Path getFolderPath(int width, int height) {
        float corner = Math.min(width, height) * 0.06f;
        Path path = new Path();
        path.addRoundRect(new RectF(0, height * 0.08f, width * 0.45f, height * 0.3f), corner, corner, Path.Direction.CW);
        path.addRoundRect(new RectF(0, height * 0.18f, width, height * 0.92f), corner, corner, Path.Direction.CW);
        return path;
    }

    private static RectF insetRect(int width, int height, float left, float top, float right, float bottom) {
        return new RectF(width * left, height * top, width * (1 - right), height * (1 - bottom));
    }

    /**
     * The largest rectangle of the source's proportions centred in the area, so icons are not
     * stretched.
     */
    private static RectF fitCentre(int sourceWidth, int sourceHeight, RectF area) {
        float scale = Math.min(area.width() / sourceWidth, area.height() / sourceHeight);
        float width = sourceWidth * scale;
        float height = sourceHeight * scale;
        float left = area.centerX() - width / 2f;
        float top = area.centerY() - height / 2f;
        return new RectF(left, top, left + width, top + height);
    }
}
