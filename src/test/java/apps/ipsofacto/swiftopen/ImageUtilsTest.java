/*
 * Checks ImageUtils against the ways the app stores and draws icons: a bitmap turned to bytes,
 * saved with a cell through GridsDBAccess and decoded again, folder icons drawn on background
 * shapes, and letter tiles for contacts without photos. Native graphics mode makes pixel reads
 * return real drawn colours, which every assertion here depends on.
 */
package apps.ipsofacto.swiftopen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


import apps.ipsofacto.swiftopen.Database.GridsDBAccess;
import apps.ipsofacto.swiftopen.utils.CellData;
import apps.ipsofacto.swiftopen.utils.ImageUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Icons as the screens store them in the database and as the grids draw folders and contacts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void iconStoredAsBytesComesBackFromTheDatabase() {
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        // One blue pixel on red shows the image came back unflipped and unscaled.
        icon.setPixel(1, 2, Color.BLUE);
        // as ListOfApps stores an icon pack's icon
        CellData cell = new CellData();
        cell.setTable(1);
        cell.setType(1);
        cell.setName("Mail");
        cell.setLaunchIntent("#Intent;component=com.example.mail/.Main;end");
        cell.setIconByteArray(ImageUtils.bitmapToByteArray(
                ImageUtils.drawableToBitmap(new BitmapDrawable(mContext.getResources(), icon))));
        GridsDBAccess db = new GridsDBAccess(mContext);
        db.updateCell(cell);

        // as the grids screen shows the apps still to place
        Drawable shown = ImageUtils.byteArrayToDrawable(db.getCellData(1, 0, 0).getIconByteArray(), mContext, 0);
        Bitmap read = ((BitmapDrawable) shown).getBitmap();
        assertEquals(8, read.getWidth());
        assertEquals(Color.BLUE, read.getPixel(1, 2));
        assertEquals(Color.RED, read.getPixel(7, 7));
        // a cell without an icon (CellData's empty array) shows none
        assertNull(ImageUtils.byteArrayToDrawable(new CellData().getIconByteArray(), mContext, 0));
    }

    @Test
    public void folderIconSitsOnItsBackgroundShape() {
        Bitmap icon = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        int background = Color.GREEN;

        // Shape 0 returns the very same bitmap object, undrawn.
        assertSame(icon, ImageUtils.generateFolderIcon(icon, mContext, background, 0));
        Bitmap circle = ImageUtils.generateFolderIcon(icon, mContext, background, 2);
        // Shape 2 is a circle: the corner (1, 1) stays transparent, (50, 10) is background ring
        // and the centre is the red icon.
        assertEquals(Color.TRANSPARENT, circle.getPixel(1, 1));
        assertEquals(background, circle.getPixel(50, 10));
        assertEquals(Color.RED, circle.getPixel(50, 50));
        Bitmap square = ImageUtils.generateFolderIcon(icon, mContext, background, 3);
        // Shape 3 is a square, so even (50, 5) near the top edge is background.
        assertEquals(background, square.getPixel(50, 5));
        // undecodable icon bytes leave the background alone, at cell icon size
        Bitmap empty = ImageUtils.generateFolderIcon(null, mContext, background, 3);
        // Expected size is 48 dp in pixels; at density 1 that is 48, with the pixel at (24, 24)
        // checked.
        int size = Math.round(48 * mContext.getResources().getDisplayMetrics().density);
        assertEquals(size, empty.getWidth());
        assertEquals(background, empty.getPixel(size / 2, size / 2));
    }

    @Test
    public void contactWithoutPhotoGetsALetterTileOfItsOwnColour() {
        String uri = "content://com.android.contacts/contacts/lookup/k1/4";
        BitmapDrawable view = ImageUtils.contactIDtoDrawable(uri, mContext, "k1", 'a', 47, false);
        // Same contact key and letter with two type values; the tiles should differ only where the
        // call badge is drawn.
        BitmapDrawable call = ImageUtils.contactIDtoDrawable(uri, mContext, "k1", 'a', 15, false);
        Bitmap viewTile = view.getBitmap();
        Bitmap callTile = call.getBitmap();
        int size = viewTile.getWidth();
        // the same contact has the same colour; the call cell carries a badge in its corner
        assertEquals(viewTile.getPixel(1, 1), callTile.getPixel(1, 1));
        int badged = 0;
        // Counts differing pixels in the lower-right quarter, where the badge must appear.
        for (int x = size / 2; x < size; x++)
            for (int y = size / 2; y < size; y++)
                if (viewTile.getPixel(x, y) != callTile.getPixel(x, y))
                    badged++;
        assertNotEquals(0, badged);
        assertEquals(255, Color.alpha(viewTile.getPixel(1, 1))); // an opaque tile
    }
}
